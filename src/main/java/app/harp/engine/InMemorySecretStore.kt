/*
 * Keeps secrets in an instance-local map keyed by account; every read, write and delete is
 * synchronized on the instance, and a write replaces any earlier value.
 */
package app.harp.engine

class InMemorySecretStore : SecretStore {
    private val values = LinkedHashMap<String, String>()

    @Synchronized
    override fun read(account: String): String? = values[account]

    @Synchronized
    override fun write(value: String, account: String) {
        values[account] = value
    }

    @Synchronized
    override fun delete(account: String) {
        values.remove(account)
    }
}
