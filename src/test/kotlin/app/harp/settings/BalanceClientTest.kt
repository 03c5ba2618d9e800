/*
 * Checks BalanceClient.fetch against a server started for each test instance. Before each test,
 * DeepSeekProvider's base-URL property is pointed at the server; after, the property is cleared
 * and the server closed.
 */
package app.harp.settings

import app.harp.deepseek.DeepSeekProvider
import app.harp.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test

/** The settings balance card's fetch against the stand-in server. */
class BalanceClientTest {
    private val server = StandInServer.start()

    @Before fun point() {
        System.setProperty(DeepSeekProvider.BASE_URL_PROPERTY, server.url())
    }

    @After fun stop() {
        System.clearProperty(DeepSeekProvider.BASE_URL_PROPERTY)
        server.close()
    }

    /**
     * A valid key yields "0.00 CNY". A key with "é", which can't go into a request header, yields
     * null rather than throwing.
     */
    @Test fun `balance reads as amount and currency, and a key no header can carry reads as none`() = runBlocking {
        assertEquals("0.00 CNY", BalanceClient.fetch(StandInServer.KEY))
        assertNull(BalanceClient.fetch("stand-in-ké"))
    }
}
