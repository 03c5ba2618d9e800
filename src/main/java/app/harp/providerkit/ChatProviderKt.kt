/*
 * Shared string constants that name provider-key, provider-availability, model-availability and
 * key-required conditions.
 */
package app.harp.providerkit

const val PROVIDER_KEY_SINGLE_ENABLED: String = "provider_key_single_enabled"

const val PROVIDER_UNAVAILABLE: String = "provider_unavailable"

const val MODEL_UNAVAILABLE: String = "model_unavailable"

const val DEEPSEEK_KEY_REQUIRED: String = "deepseek_key_required"
