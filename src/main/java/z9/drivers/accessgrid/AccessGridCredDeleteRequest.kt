package z9.drivers.accessgrid

/**
 * Cred Deletion Request Holder
 */
data class AccessGridCredDeleteRequest(
    val accessPassId: String
) {
}
