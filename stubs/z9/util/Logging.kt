// Stand-in for the host's Logging helpers: a one-line form of an Evt for the logs.
package z9.util

import z9.om.evt.Evt

object Logging {
    @JvmStatic
    fun evtToString(evt: Evt): String =
        "Evt(unid=${evt.unid}, evtCode=${evt.evtCode}, externalId=${evt.externalId}, " +
            "externalEvtCodeId=${evt.externalEvtCodeId}, cred=${evt.evtCredRef?.unid}, controller=${evt.evtControllerRef?.unid})"
}
