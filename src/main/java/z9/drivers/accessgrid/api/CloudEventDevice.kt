/*
 * Maps the optional device object of an event payload, with nullable string fields.
 */
package z9.drivers.accessgrid.api

import com.fasterxml.jackson.annotation.JsonProperty
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

/**
 * Any of type, os and model may be null independently.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
data class CloudEventDevice(
    @JsonProperty("type") val type: String?,
    @JsonProperty("os") val os: String?,
    @JsonProperty("model") val model: String?,
)
