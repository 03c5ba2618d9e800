/*
 * Stores the signed-in auth as the saved session, then sends an authenticated event carrying the
 * user's profile.
 */
package app.harp.engine.account

import app.harp.enginecore.account.HarpAccountMachine

private suspend fun signInAuthenticate(
    service: HarpAccountService,
    auth: HarpAuth,
) {
    service.write(HarpAccountService.SavedSession(auth))
    service.send(HarpAccountMachine.Event.Authenticated(auth.user.profile()))
}
