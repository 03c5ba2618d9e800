/*
 * Sends an account deletion through the service client, using the access token held in the current
 * session reference.
 */
package app.harp.engine.account

import kotlin.jvm.internal.Ref

private suspend fun deleteAccountRetry(service: HarpAccountService, current: Ref.ObjectRef<HarpAccountService.SavedSession>) {
    service.client.deleteAccount(current.element.auth.session.accessToken)
}
