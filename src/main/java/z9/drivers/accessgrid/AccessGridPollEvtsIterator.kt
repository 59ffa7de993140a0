package z9.drivers.accessgrid

import z9.drivers.apisync.ApiSyncPollEvtsIterator

/**
 * AccessGrid API iterator for polling events with pagination support
 */
class AccessGridPollEvtsIterator : ApiSyncPollEvtsIterator {
    /**
     * Page size is fixed at 20, and page numbering starts at 1.
     */
    val perPage = 20
    var currentPage = 1
    /**
     * Starts as null; reset() sets it back to null.
     */
    var totalPages: Int? = null
    var hasMore = true
    
    override fun hasMore(): Boolean = hasMore
    
    override fun toString(): String = "AccessGridPollEvtsIterator(perPage=$perPage, currentPage=$currentPage, totalPages=$totalPages, hasMore=$hasMore)"
    
    /**
     * Reset iterator to start from beginning
     */
    fun reset() {
        // Restores the values set at construction, so a reset iterator matches a new one.
        currentPage = 1
        totalPages = null
        hasMore = true
    }
}
