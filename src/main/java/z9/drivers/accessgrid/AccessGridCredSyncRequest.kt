/*
 * Carries one credential sync step from planning to execution. isNew selects issueRequest, or else
 * updateRequest together with accessPassId. The var response fields are filled after an issue call
 * so that postExecuteSyncTaskElements can later write them onto the Cred.
 */
package z9.drivers.accessgrid

import z9.drivers.accessgrid.api.IssueAccessPassRequest
import z9.drivers.accessgrid.api.UpdateAccessPassRequest

data class AccessGridCredSyncRequest(
    val isNew: Boolean,
    val issueRequest: IssueAccessPassRequest? = null,
    val updateRequest: UpdateAccessPassRequest? = null,
    val accessPassId: String? = null,
    // Response fields
    var accessPassIdResponse: String? = null,
    var installUrlResponse: String? = null,
    var cardNumberResponse: String? = null,
    var siteCodeResponse: String? = null
) {
    /**
     * Written by hand so that base64 employee photos show up in logs only as their length. The
     * response fields are left out of the text.
     */
    override fun toString(): String {
        // Photos excluded from all logging - only show their length
        val photoStatus: (String?) -> String = { photo ->
            if (photo != null) "${photo.length} chars" else "null"
        }
        val issueStr = issueRequest?.let { 
            "IssueAccessPassRequest(full_name=${it.full_name}, card_number=${it.card_number}, employee_photo=${photoStatus(it.employee_photo)})" 
        }
        val updateStr = updateRequest?.let { 
            "UpdateAccessPassRequest(full_name=${it.full_name}, employee_photo=${photoStatus(it.employee_photo)})" 
        }
        return "AccessGridCredSyncRequest(isNew=$isNew, issueRequest=$issueStr, updateRequest=$updateStr, accessPassId=$accessPassId)"
    }
}
