/*
 * Checks that a Tokens.Color resolves to its light value in day mode and to its dark value in
 * night mode. The two contexts come from the application, with only the night bits of uiMode
 * changed.
 */
package app.harp.designsystem

import android.content.res.Configuration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SemanticColorTest {
    @Test
    fun resolvesTheDarkValueInNightMode() {
        val app = RuntimeEnvironment.getApplication()
        fun inMode(night: Int) = app.createConfigurationContext(
            Configuration(app.resources.configuration).apply {
                // Clears only the night bits and sets the requested value, keeping the UI mode
                // type bits as they were.
                uiMode = (uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or night
            },
        )
        val color = Tokens.Color.textPrimary
        val day = color.resolve(inMode(Configuration.UI_MODE_NIGHT_NO))
        val night = color.resolve(inMode(Configuration.UI_MODE_NIGHT_YES))
        assertEquals(color.light, day)
        assertEquals(color.dark, night)
        // Fails for a token whose light and dark values are equal, since then the two checks above
        // would show no switch.
        assertNotEquals(day, night)
    }
}
