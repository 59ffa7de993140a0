// Stand-in for the host's short reference forms (CredRef, CredTemplateRef, BinaryFormatRef, DataLayoutRef) used in logs.
package z9.xml

import z9.om.cred.Cred
import z9.om.cred.CredTemplate
import z9.om.cred.dataformat.binary.BinaryFormat
import z9.om.cred.datalayout.DataLayout

class CredRef(private val cred: Cred) {
    override fun toString() = "Cred(unid=${cred.unid})"
}

class CredTemplateRef(private val credTemplate: CredTemplate) {
    override fun toString() = "CredTemplate(unid=${credTemplate.unid}, name=${credTemplate.name})"
}

class BinaryFormatRef(private val binaryFormat: BinaryFormat) {
    override fun toString() = "BinaryFormat(unid=${binaryFormat.unid}, name=${binaryFormat.name})"
}

class DataLayoutRef(private val dataLayout: DataLayout) {
    override fun toString() = "DataLayout(unid=${dataLayout.unid}, name=${dataLayout.name})"
}
