/*
 * Gathers the fields of an access-pass update; each defaults to null, so a caller may name any
 * subset.
 */
package z9.drivers.accessgrid.api

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

/**
 * The metadata field maps string keys to values of any type, including null, and may itself be
 * null.
 */
@NoObfuscate(NoObfuscateReason.REFLECTION)
data class UpdateAccessPassRequest (
  val employee_id: String? = null,
  val full_name: String? = null,
  val classification: String? = null,
  val expiration_date: String? = null,
  val employee_photo: String? = null,
  val title: String? = null,
  val file_data: String? = null,
  val metadata: Map<String, Any?>? = null
)
