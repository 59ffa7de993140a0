/*
 * Holds a page of webhooks plus pagination data; either field may be null.
 */
package z9.drivers.accessgrid.api

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

    @NoObfuscate(reason = NoObfuscateReason.REFLECTION)
    data class ListWebhooksResponseDto(
        val webhooks: List<WebhookDto>?,
        val pagination: PaginationDto?,
    )
