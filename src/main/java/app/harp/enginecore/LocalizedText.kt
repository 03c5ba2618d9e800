/*
 * Holds one message in two languages and returns the variant matching the chosen update language.
 */
package app.harp.enginecore

data class LocalizedText(
    val english: String,
    val simplifiedChinese: String,
) {
    fun text(language: AppUpdateMachine.UpdateLanguage): String = when (language) {
        AppUpdateMachine.UpdateLanguage.ENGLISH -> english
        AppUpdateMachine.UpdateLanguage.ZH_HANS -> simplifiedChinese
    }
}
