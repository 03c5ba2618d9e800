package app.harp.engine

/** Secret storage addressed by account name. */
interface SecretStore {
    /**
     * A null result is treated by callers as no stored secret.
     */
    fun read(account: String): String?

    fun write(value: String, account: String)

    fun delete(account: String)
}
