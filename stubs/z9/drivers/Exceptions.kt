// Stand-in for the host's driver exceptions: CommOfflineReasonException, SkipDomainObjectException, UnconvertableDomainObjectException.
package z9.drivers

import z9.om.dev.state.CommOfflineReason

class CommOfflineReasonException(val reason: CommOfflineReason, message: String) : Exception("$reason: $message")

class SkipDomainObjectException(message: String) : Exception(message)

class UnconvertableDomainObjectException(message: String, cause: Throwable? = null) : Exception(message, cause)
