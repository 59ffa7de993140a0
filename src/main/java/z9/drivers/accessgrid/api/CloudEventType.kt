/*
 * Names the dotted event type strings as constants, grouped by the resource they concern. All
 * twenty are gathered into one set, which isKnown checks to decide whether a type string is
 * recognised.
 */
package z9.drivers.accessgrid.api

object CloudEventType {
    /**
     * Each value has the form ag.<resource>.<action>, and the prefix is part of the string, so a
     * match needs the full value.
     */
    const val ACCESS_PASS_ISSUED = "ag.access_pass.issued"
    const val ACCESS_PASS_ACTIVATED = "ag.access_pass.activated"
    const val ACCESS_PASS_UPDATED = "ag.access_pass.updated"
    const val ACCESS_PASS_SUSPENDED = "ag.access_pass.suspended"
    const val ACCESS_PASS_RESUMED = "ag.access_pass.resumed"
    const val ACCESS_PASS_UNLINKED = "ag.access_pass.unlinked"
    const val ACCESS_PASS_DELETED = "ag.access_pass.deleted"
    const val ACCESS_PASS_EXPIRED = "ag.access_pass.expired"
    const val CARD_TEMPLATE_CREATED = "ag.card_template.created"
    const val CARD_TEMPLATE_UPDATED = "ag.card_template.updated"
    const val CARD_TEMPLATE_REQUESTED_PUBLISHING = "ag.card_template.requested_publishing"
    const val CARD_TEMPLATE_PUBLISHED = "ag.card_template.published"
    const val LANDING_PAGE_CREATED = "ag.landing_page.created"
    const val LANDING_PAGE_UPDATED = "ag.landing_page.updated"
    const val LANDING_PAGE_ATTACHED_TO_TEMPLATE = "ag.landing_page.attached_to_template"
    const val CREDENTIAL_PROFILE_CREATED = "ag.credential_profile.created"
    const val CREDENTIAL_PROFILE_ATTACHED_TO_TEMPLATE = "ag.credential_profile.attached_to_template"
    const val HID_ORG_CREATED = "ag.hid_org.created"
    const val HID_ORG_ACTIVATED = "ag.hid_org.activated"
    const val ACCOUNT_BALANCE_LOW = "ag.account_balance.low"

    /**
     * Keep this set in step with the constants above. A constant left out of it makes isKnown
     * return false for that type.
     */
    private val KNOWN_TYPES: Set<String> = setOf(
        ACCESS_PASS_ISSUED,
        ACCESS_PASS_ACTIVATED,
        ACCESS_PASS_UPDATED,
        ACCESS_PASS_SUSPENDED,
        ACCESS_PASS_RESUMED,
        ACCESS_PASS_UNLINKED,
        ACCESS_PASS_DELETED,
        ACCESS_PASS_EXPIRED,
        CARD_TEMPLATE_CREATED,
        CARD_TEMPLATE_UPDATED,
        CARD_TEMPLATE_REQUESTED_PUBLISHING,
        CARD_TEMPLATE_PUBLISHED,
        LANDING_PAGE_CREATED,
        LANDING_PAGE_UPDATED,
        LANDING_PAGE_ATTACHED_TO_TEMPLATE,
        CREDENTIAL_PROFILE_CREATED,
        CREDENTIAL_PROFILE_ATTACHED_TO_TEMPLATE,
        HID_ORG_CREATED,
        HID_ORG_ACTIVATED,
        ACCOUNT_BALANCE_LOW,
    )

    /**
     * Null returns false without consulting the set. Matching is exact and case-sensitive, so
     * "AG.ACCESS_PASS.ISSUED" or "ag.access_pass.issued " with a trailing space counts as unknown.
     */
    fun isKnown(type: String?): Boolean = type != null && type in KNOWN_TYPES
}
