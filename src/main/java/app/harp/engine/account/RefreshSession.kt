/*
 * Wraps the new auth in a saved session and persists it.
 */
package app.harp.engine.account

import app.harp.enginecore.account.HarpAccountMachine

private suspend fun refreshSession(
    auth: HarpAuth,
    service: HarpAccountService,
): HarpAccountService.SavedSession {
    val refreshed = HarpAccountService.SavedSession(auth)
    // The write comes before the send, so the session is already stored when the authenticated
    // event goes out.
    service.write(refreshed)
    service.send(HarpAccountMachine.Event.Authenticated(auth.user.profile()))
    return refreshed
}
