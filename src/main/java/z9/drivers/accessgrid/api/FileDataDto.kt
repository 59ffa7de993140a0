/*
 * Describes a file by name, Int size and content type, each of which is nullable.
 */
package z9.drivers.accessgrid.api

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
data class FileDataDto(
    val file_name: String?,
    val file_size: Int?,
    val content_type: String?,
)
