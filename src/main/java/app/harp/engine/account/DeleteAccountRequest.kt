/*
 * Asks the service client to delete the account, authorizing with the current session's access
 * token.
 */
package app.harp.engine.account

import kotlin.jvm.internal.Ref

private suspend fun deleteAccountRequest(service: HarpAccountService, current: Ref.ObjectRef<HarpAccountService.SavedSession>) {
    service.client.deleteAccount(current.element.auth.session.accessToken)
}
