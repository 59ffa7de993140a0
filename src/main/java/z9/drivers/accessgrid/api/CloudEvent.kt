/*
 * Models an event envelope whose lowercase JSON keys map onto camelCase properties, and which
 * carries a typed data payload.
 */
package z9.drivers.accessgrid.api

import com.fasterxml.jackson.annotation.JsonProperty
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

/**
 * Every field is nullable, so keys missing from the JSON stay null.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
data class CloudEvent(
    @JsonProperty("specversion") val specVersion: String?,
    @JsonProperty("id") val id: String?,
    @JsonProperty("source") val source: String?,
    @JsonProperty("type") val type: String?,
    @JsonProperty("datacontenttype") val dataContentType: String?,
    @JsonProperty("time") val time: String?,
    @JsonProperty("data") val data: CloudEventData?
)
