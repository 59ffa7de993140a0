// Stand-in for the host's EvtBuilder: fills an Evt field by field.
package z9.db

import org.joda.time.DateTime
import z9.om.cred.Cred
import z9.om.credholder.CredHolder
import z9.om.evt.Evt
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtCode
import z9.om.evt.EvtCredHolderRef
import z9.om.evt.EvtCredRef
import z9.om.evt.EvtDevRef
import z9.om.evt.EvtSubCode

class EvtBuilder(evtCode: EvtCode) {
    val evt = Evt().also { it.evtCode = evtCode }

    fun evtSubCode(v: EvtSubCode) = apply { evt.evtSubCode = v }
    fun externalEvtCodeId(v: String?) = apply { evt.externalEvtCodeId = v }
    fun externalEvtCodeText(v: String?) = apply { evt.externalEvtCodeText = v }
    fun externalSubCodeId(v: String?) = apply { evt.externalSubCodeId = v }
    fun externalSubCodeText(v: String?) = apply { evt.externalSubCodeText = v }
    fun hwDateTime(v: DateTime) = apply { evt.hwDateTime = v.toDate() }
    fun externalId(v: String?) = apply { evt.externalId = v }
    fun cred(cred: Cred) = apply { evt.evtCredRef = EvtCredRef().also { it.unid = cred.unid } }
    fun credHolder(h: CredHolder) = apply { evt.evtCredHolderRef = EvtCredHolderRef().also { it.unid = h.unid; it.name = h.name } }
    fun evtDevRef(v: EvtDevRef) = apply { evt.evtDevRef = copy(v) }
    fun evtControllerRef(v: EvtDevRef) = apply { evt.evtControllerRef = copy(v) }
    fun evtAccountRef(v: EvtAccountRef) = apply { evt.evtAccountRef = EvtAccountRef().also { it.unid = v.unid; it.name = v.name } }

    // Each embedded reference gets its own copy, so one ref is never shared by two mapped components.
    private fun copy(v: EvtDevRef) = EvtDevRef().also { it.unid = v.unid; it.uuid = v.uuid }
}
