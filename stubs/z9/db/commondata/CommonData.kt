// Stand-in for the host's common data formats and layouts: the 26-bit Wiegand formats and a basic layout on a format.
package z9.db.commondata

import java.math.BigInteger
import z9.om.cred.dataformat.DataFormatField
import z9.om.cred.dataformat.binary.BinaryElementType
import z9.om.cred.dataformat.binary.BinaryFormat
import z9.om.cred.dataformat.binary.FieldBinaryElement
import z9.om.cred.dataformat.binary.ParityBinaryElement
import z9.om.cred.dataformat.DataFormat
import z9.om.cred.datalayout.basic.BasicDataLayout

object CommonDataFormats {
    /** Even parity over bits 1-12, a 24-bit cred number, odd parity over bits 13-24. */
    @JvmStatic
    fun _26_BIT_WIEGAND_RAW(): BinaryFormat =
        wiegand26("26-bit Wiegand Raw", field(DataFormatField.CRED_NUM, 1, 24, null))

    /** Even parity over bits 1-12, an 8-bit facility code (static when given), a 16-bit cred number, odd parity over bits 13-24. */
    @JvmStatic
    @JvmOverloads
    fun _26_BIT_WIEGAND_WITH_FACILITY_CODE(facilityCode: Int? = null): BinaryFormat =
        wiegand26(
            "26-bit Wiegand w/Facility Code",
            field(DataFormatField.FACILITY_CODE, 1, 8, facilityCode?.toBigInteger()),
            field(DataFormatField.CRED_NUM, 9, 16, null)
        )

    private fun wiegand26(name: String, vararg fields: FieldBinaryElement): BinaryFormat {
        val bf = BinaryFormat()
        bf.name = name
        bf.maxBits = 26
        bf.elements.add(parity(BinaryElementType.EVEN_PARITY, 0, 1, 12))
        bf.elements.addAll(fields)
        bf.elements.add(parity(BinaryElementType.ODD_PARITY, 25, 13, 12))
        return bf
    }

    private fun field(field: DataFormatField, startBit: Int, numBits: Int, staticValue: BigInteger?) =
        FieldBinaryElement().also {
            it.field = field
            it.startBit = startBit
            it.numBits = numBits
            it.staticValue = staticValue
        }

    private fun parity(type: BinaryElementType, bit: Int, rangeStartBit: Int, rangeNumBits: Int) =
        ParityBinaryElement().also {
            it.type = type
            it.startBit = bit
            it.numBits = 1
            it.rangeStartBit = rangeStartBit
            it.rangeNumBits = rangeNumBits
        }
}

object CommonDataLayouts {
    /** An enabled BASIC layout on the given format. */
    @JvmStatic
    fun forDataFormat(dataFormat: DataFormat): BasicDataLayout {
        val dl = BasicDataLayout()
        dl.name = dataFormat.name
        dl.dataFormat = dataFormat
        dl.enabled = true
        return dl
    }
}
