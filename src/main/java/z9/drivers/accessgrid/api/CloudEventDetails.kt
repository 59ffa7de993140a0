/*
 * Maps the nested details object of an event payload. All seven fields are nullable, so any subset
 * may be present.
 */
package z9.drivers.accessgrid.api

import com.fasterxml.jackson.annotation.JsonProperty
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

/**
 * Status and platform are kept as raw strings, not enums, so any value parses.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
data class CloudEventDetails(
    @JsonProperty("id") val id: String?,
    @JsonProperty("card_template_id") val cardTemplateId: String?,
    @JsonProperty("platform") val platform: String?,
    @JsonProperty("protocol") val protocol: String?,
    @JsonProperty("status") val status: String?,
    @JsonProperty("card_number") val cardNumber: String?,
    @JsonProperty("site_code") val siteCode: String?,
)
