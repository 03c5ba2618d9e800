/*
 * Speech-synthesis voices passed to SpeechProvider.synthesize, each paired with its wireName
 * string.
 */
package app.harp.providerkit

enum class TTSVoice(val wireName: String) {
    STELLA("stella"),
    TIDE("tide"),
}
