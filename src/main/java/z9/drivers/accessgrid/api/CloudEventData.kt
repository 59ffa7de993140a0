/*
 * Holds the data section of an incoming event, with Jackson mapping each snake_case JSON key to a
 * Kotlin property. Every field is nullable, so a key missing from a payload leaves that property
 * null. The nested device and details objects map to CloudEventDevice and CloudEventDetails, and
 * metadata stays an untyped map.
 */
package z9.drivers.accessgrid.api

import com.fasterxml.jackson.annotation.JsonProperty
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

/**
 * Card number and site code can arrive at this level and again inside details, and nothing here
 * reconciles the two copies.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
data class CloudEventData(
    @JsonProperty("id") val id: String?,
    @JsonProperty("access_pass_id") val accessPassId: String?,
    @JsonProperty("card_template_id") val cardTemplateId: String?,
    @JsonProperty("landing_page_id") val landingPageId: String?,
    @JsonProperty("credential_profile_id") val credentialProfileId: String?,
    @JsonProperty("account_id") val accountId: String?,
    @JsonProperty("organization_name") val organizationName: String?,
    @JsonProperty("current_balance") val currentBalance: Double?,
    @JsonProperty("threshold") val threshold: Double?,
    @JsonProperty("amount_below_threshold") val amountBelowThreshold: Double?,
    @JsonProperty("protocol") val protocol: String?,
    @JsonProperty("metadata") val metadata: Map<String, Any?>?,
    @JsonProperty("device") val device: CloudEventDevice?,
    @JsonProperty("card_number") val cardNumber: String?,
    @JsonProperty("site_code") val siteCode: String?,
    @JsonProperty("details") val details: CloudEventDetails?,
)
