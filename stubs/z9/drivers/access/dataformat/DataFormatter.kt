// Stand-in for the host's card data formatter: BitBuffer, DecodedRead and DataFormatter, which encodes and decodes the fields and parity bits of a BinaryFormat.
package z9.drivers.access.dataformat

import java.math.BigInteger
import java.util.BitSet
import org.hibernate.Hibernate
import z9.om.cred.dataformat.DataFormatField
import z9.om.cred.dataformat.binary.BinaryElementType
import z9.om.cred.dataformat.binary.BinaryFormat
import z9.om.cred.dataformat.binary.FieldBinaryElement
import z9.om.cred.dataformat.binary.ParityBinaryElement

class DataFormatterException(message: String) : Exception(message)

/** Bits of a card read; bit 0 is the first bit sent. */
class BitBuffer(val size: Int, capacity: Int) {
    private val bits = BitSet(capacity)

    operator fun get(index: Int): Boolean = bits[index]

    operator fun set(index: Int, value: Boolean) {
        bits[index] = value
    }

    fun toBinaryString(): String = (0 until size).joinToString("") { if (bits[it]) "1" else "0" }
}

class DecodedReadElement(val field: DataFormatField, val value: BigInteger)

class DecodedRead(vararg elements: DecodedReadElement) {
    val elements: MutableList<DecodedReadElement> = elements.toMutableList()
}

class DataFormatter private constructor(private val binaryFormat: BinaryFormat) {
    private val elements: List<Any> = binaryFormat.elements.map { Hibernate.unproxy(it) }

    /** Writes each field (its static value, else the read's value, else zeros), then computes the parity bits. */
    fun encode(bb: BitBuffer, decodedRead: DecodedRead) {
        for (e in elements.filterIsInstance<FieldBinaryElement>()) {
            val value = e.staticValue ?: decodedRead.elements.lastOrNull { it.field == e.field }?.value ?: continue
            if (value.signum() < 0 || value.bitLength() > e.numBits) {
                throw DataFormatterException("${e.field}=$value does not fit in ${e.numBits} bits of ${binaryFormat.name}")
            }
            for (i in 0 until e.numBits) {
                bb[e.startBit + i] = value.testBit(e.numBits - 1 - i)
            }
        }
        for (p in elements.filterIsInstance<ParityBinaryElement>()) {
            val ones = (p.rangeStartBit until p.rangeStartBit + p.rangeNumBits).count { bb[it] }
            // The parity bit makes the count of ones, itself included, even or odd.
            bb[p.startBit] = if (p.type == BinaryElementType.ODD_PARITY) ones % 2 == 0 else ones % 2 == 1
        }
    }

    /** Reads each field's value from its bits. */
    fun decode(bb: BitBuffer): DecodedRead {
        val out = DecodedRead()
        for (e in elements.filterIsInstance<FieldBinaryElement>()) {
            var value = BigInteger.ZERO
            for (i in 0 until e.numBits) {
                if (bb[e.startBit + i]) {
                    value = value.setBit(e.numBits - 1 - i)
                }
            }
            out.elements.add(DecodedReadElement(e.field, value))
        }
        return out
    }

    companion object {
        @JvmStatic
        fun forDataFormat(binaryFormat: BinaryFormat): DataFormatter = DataFormatter(binaryFormat)
    }
}
