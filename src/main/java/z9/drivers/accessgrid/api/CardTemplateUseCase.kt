/*
 * Lists the two use cases a template serves: employee_badge or hotel.
 */
package z9.drivers.accessgrid.api

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
enum class CardTemplateUseCase { employee_badge, hotel }
