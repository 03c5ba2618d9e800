package app.harp.engine.account

internal suspend fun signOutRequest(
    service: HarpAccountService,
    initial: HarpAccountService.SavedSession,
) {
    // Logout uses the refresh token of the session held at entry, not any later one.
    try {
        service.client.logout(initial.auth.session.refreshToken)
    } catch (http: HarpAccountException.Http) {
        // An access token the server no longer knows is tolerated; anything else propagates.
        if (!with(service) { http.unknownAccessToken }) throw http
    }
}
