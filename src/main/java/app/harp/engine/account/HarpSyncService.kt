/*
 * Pushes locally pending changes to the cloud in batches, then pulls remote pages starting from
 * the stored cursor and applies them locally. A mutex lets only one sync run at a time per service
 * instance. Every repository access goes through withActiveAccount for the account id read at the
 * start, and every network call goes through authorized. Each pulled page has its sequences
 * checked before it is applied. SQLite, argument and date failures are rethrown as Sync errors.
 */
package app.harp.engine.account

import androidx.sqlite.SQLiteException
import app.harp.persistence.CloudChange
import app.harp.persistence.CloudEntityKind
import app.harp.persistence.CloudSyncRepository
import java.math.BigInteger
import java.time.DateTimeException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class HarpSyncService(
    private val accounts: HarpAccountService,
    private val repository: CloudSyncRepository
) {
    /**
     * Keeps the pushes and cursor advances of two concurrent calls from interleaving.
     */
    private val lock = Mutex()

    @Throws(HarpAccountException.InvalidResponse::class, HarpAccountException.Sync::class)
    suspend fun sync(onApplied: suspend (Set<String>) -> Unit = {}) {
        lock.withLock {
            val accountId = accounts.accountId()
            try {
                val pending = accounts.withActiveAccount(accountId) {
                    repository.pending(accountId)
                }
                // Each batch holds at most PUSH_LIMIT changes, so 1,200 pending changes go out as
                // batches of 500, 500 and 200. A batch is acknowledged only after its push
                // returns, so a failed push leaves it pending.
                pending.chunked(PUSH_LIMIT).forEach { batch ->
                    val changes = batch.groupBy { it.kind }
                    val push = HarpSyncBatch(
                        projects = changes[CloudEntityKind.PROJECT].orEmpty().map { it.entity },
                        conversations = changes[CloudEntityKind.CONVERSATION].orEmpty().map { it.entity },
                        messages = changes[CloudEntityKind.MESSAGE].orEmpty().map { it.entity }
                    )
                    accounts.authorized(accountId) { accounts.client.push(it, push) }
                    accounts.withActiveAccount(accountId) {
                        repository.acknowledge(accountId, batch)
                    }
                }
                // The cursor is kept as the server's string form and handed back unchanged to each
                // pull.
                var after = accounts.withActiveAccount(accountId) { repository.cursor(accountId) }
                var page = accounts.authorized(accountId) { accounts.client.pull(it, after) }
                while (true) {
                    // Attachment changes are not stored locally.
                    val remoteChanges = page.changes
                        .filter { it.kind != "attachment" }
                        .map { change ->
                            val kind = CloudEntityKind.entries.firstOrNull { it.wireName == change.kind }
                                ?: throw HarpAccountException.InvalidResponse()
                            CloudChange(kind = kind, entity = change.entity)
                        }
                    // Sequences must rise strictly within (cursor, nextAfterSeq].
                    val pageUpperBound = page.nextAfterSeq.cloudSequence()
                    val afterSequence = after.cloudSequence()
                    var previousSequence = afterSequence
                    // This check runs over page.changes including attachments, unlike
                    // remoteChanges. With after "10" and nextAfterSeq "13", sequences 11 and 13
                    // pass, while 11 twice or a 14 fails.
                    page.changes.forEach {
                        val sequence = it.seq.cloudSequence()
                        if (
                            sequence <= previousSequence ||
                            sequence > pageUpperBound
                        ) throw HarpAccountException.InvalidResponse()
                        previousSequence = sequence
                    }
                    // A page may not move the cursor backwards, and a page that reports more
                    // results must advance it, or the loop would repeat the same pull.
                    if (
                        pageUpperBound < afterSequence ||
                        (page.hasMore && pageUpperBound == afterSequence)
                    ) throw HarpAccountException.InvalidResponse()
                    val applied = accounts.withActiveAccount(accountId) {
                        // The new cursor is passed with the changes, so the next run resumes after
                        // this page.
                        repository.apply(accountId, remoteChanges, page.nextAfterSeq)
                    }
                    // Runs after each page is applied, with the set that apply returned.
                    onApplied(applied)
                    after = page.nextAfterSeq
                    if (!page.hasMore) break
                    page = accounts.authorized(accountId) { accounts.client.pull(it, after) }
                }
            } catch (e: SQLiteException) {
                throw HarpAccountException.Sync(e)
            } catch (e: IllegalArgumentException) {
                throw HarpAccountException.Sync(e)
            } catch (e: DateTimeException) {
                throw HarpAccountException.Sync(e)
            }
        }
    }

    /**
     * Accepts a non-negative decimal integer of any size. Anything unparsable or negative becomes
     * InvalidResponse.
     */
    @Throws(HarpAccountException.InvalidResponse::class)
    private fun String.cloudSequence(): BigInteger =
        toBigIntegerOrNull()?.takeIf {
            it.signum() >= 0
        } ?: throw HarpAccountException.InvalidResponse()

    private companion object {
        const val PUSH_LIMIT = 500
    }
}
