package app.harp.providerkit

/** Connection material: base URL, API key and optional expiry. */
public data class ModelCredential(
    val baseUrl: String,
    val apiKey: String,
    val expiresAtEpochSeconds: Long?,
) {
    // The API key is masked so it never shows up in logs.
    override fun toString(): String =
        "ModelCredential(baseUrl=$baseUrl, apiKey=***, expiresAtEpochSeconds=$expiresAtEpochSeconds)"
}
