/*
 * Unit tests of how Domain2AccessGrid turns an in-memory Cred into AccessGrid issue and update
 * requests, with no server or database. cred() builds the Cred, template and holder with a chosen
 * binary format, card number, facility code and issue code. The tests check that the format
 * decides whether a card goes as card_number and site_code or as hex card_bits, and that a value
 * too wide for its field is rejected. Creds missing what an issue needs are skipped, photos go as
 * base64 PNG, and dates go as ISO UTC. The 26-bit raw number conversions must round-trip.
 */
package z9.drivers.accessgrid

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.time.Instant
import java.util.Base64
import java.util.Date
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import z9.db.commondata.CommonDataFormats
import z9.db.commondata.CommonDataLayouts
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.om.cred.CardPin
import z9.om.cred.CardPinTemplate
import z9.om.cred.Cred
import z9.om.cred.CredTechnology
import z9.om.cred.CredTemplate
import z9.om.cred.dataformat.DataFormatField
import z9.om.cred.dataformat.binary.BinaryElementType
import z9.om.cred.dataformat.binary.BinaryFormat
import z9.om.cred.dataformat.binary.FieldBinaryElement
import z9.om.cred.dataformat.binary.ParityBinaryElement
import z9.om.credholder.CredHolder
import z9.om.credholder.CredHolderEmail
import z9.om.credholder.CredHolderEmailType
import z9.om.credholder.CredHolderImage
import z9.om.credholder.CredHolderPhone
import z9.om.credholder.CredHolderPhoneType
import z9.om.credholder.CredHolderPhoto

class Domain2AccessGridTest {
    /**
     * Tests register seos templates on this instance, so every later conversion in the same test
     * sees them.
     */
    private val d2a = Domain2AccessGrid()

    /**
     * Every Cred uses template id "tpl-1", the id registerSeosTemplate later marks as seos; a null
     * format leaves dataLayout null, which is the no-binary-format case.
     */
    private fun cred(format: BinaryFormat?, num: Long?, fc: Int? = null, ic: Long? = null) = Cred().apply {
        unid = 42
        credTemplate = CredTemplate().apply {
            externalId = "tpl-1"
            cardPinTemplate = CardPinTemplate().apply {
                credTechnology = CredTechnology.ACCESSGRID
                dataLayout = format?.let { CommonDataLayouts.forDataFormat(it) }
            }
        }
        credHolder = CredHolder().apply {
            name = "Ann Lee"
            emails.add(CredHolderEmail().apply { type = CredHolderEmailType.HOME; emailAddress = "ann@example.com" })
        }
        cardPin = CardPin().apply {
            credNum = num?.let { BigInteger.valueOf(it) }
            facilityCode = fc
            issueCode = ic?.let { BigInteger.valueOf(it) }
        }
    }

    /** 13 bits: even parity over 1-6, facility code 1-4, issue code 5-6, cred number 7-11, odd parity over 7-11. */
    private fun smallFormat() = BinaryFormat().apply {
        name = "13-bit test"
        maxBits = 13
        fun field(f: DataFormatField, start: Int, n: Int) =
            FieldBinaryElement().apply { field = f; startBit = start; numBits = n }
        // A one-bit parity element at bit, covering n bits from start.
        fun parity(t: BinaryElementType, bit: Int, start: Int, n: Int) =
            ParityBinaryElement().apply { type = t; startBit = bit; numBits = 1; rangeStartBit = start; rangeNumBits = n }
        elements.addAll(listOf(
            parity(BinaryElementType.EVEN_PARITY, 0, 1, 6),
            field(DataFormatField.FACILITY_CODE, 1, 4),
            field(DataFormatField.ISSUE_CODE, 5, 2),
            field(DataFormatField.CRED_NUM, 7, 5),
            parity(BinaryElementType.ODD_PARITY, 12, 7, 5)
        ))
    }

    /**
     * Projects the three card fields, so each case compares as one list.
     */
    private fun cardData(c: Cred) = d2a.toIssueAccessPassRequest(c).let { listOf(it.card_number, it.site_code, it.card_bits) }

    @Test
    fun cardDataFollowsTheCredsFormat() {
        val fcFormat = CommonDataFormats._26_BIT_WIEGAND_WITH_FACILITY_CODE()
        // 26-bit with a facility code field: card_number and site_code, 2 when the Cred has none
        assertEquals(listOf("1234", "7", null), cardData(cred(fcFormat, 1234, fc = 7)))
        assertEquals(listOf("1234", "2", null), cardData(cred(fcFormat, 1234)))
        // FC 5 = 0101, IC 2 = 10: three ones, even parity 1; cred 19 = 10011: three ones, odd parity 0.
        // 1 0101 10 10011 0 + 111 padding = 1010 1101 0011 0111
        assertEquals(listOf(null, null, "AD37"), cardData(cred(smallFormat(), 19, fc = 5, ic = 2)))
        // 26-bit raw: 0x0A0B0C = 0000 1010 0000 1011 0000 1100; bits 1-12 have 2 ones (even parity 0),
        // bits 13-24 have 5 ones (odd parity 0): 0 000010100000101100001100 0 + 111111
        assertEquals(listOf(null, null, "0505863F"), cardData(cred(CommonDataFormats._26_BIT_WIEGAND_RAW(), 0x0A0B0C)))
        // no binary format: card_number and site_code from the Cred
        assertEquals(listOf("99", "3", null), cardData(cred(null, 99, fc = 3)))
        // Without a binary format and without a facility code, site_code stays null rather than
        // taking the 26-bit default of 2.
        assertEquals(listOf("99", null, null), cardData(cred(null, 99)))
        // no credNum, or a seos template: no card data
        assertEquals(listOf(null, null, null), cardData(cred(fcFormat, null, fc = 7)))
        // Every Cred from cred() uses "tpl-1", so from here on even a format and number that fit
        // give no card data.
        d2a.registerSeosTemplate("tpl-1")
        assertEquals(listOf(null, null, null), cardData(cred(smallFormat(), 19, fc = 5)))
    }

    @Test
    fun valuesTheFormatCannotHoldAreUnconvertable() {
        // 32 needs 6 bits but CRED_NUM has only 5 (at most 31); below, facility code 16 needs 5
        // bits but its field has 4 (at most 15).
        assertFailsWith<UnconvertableDomainObjectException> { d2a.toIssueAccessPassRequest(cred(smallFormat(), 32)) }
        assertFailsWith<UnconvertableDomainObjectException> { d2a.toIssueAccessPassRequest(cred(smallFormat(), 1, fc = 16)) }
    }

    @Test
    fun credsThatCannotBeIssuedAreSkipped() {
        val fcFormat = CommonDataFormats._26_BIT_WIEGAND_WITH_FACILITY_CODE()
        // Each mutation alone is enough to skip; clearing the emails leaves no contact, because
        // cred() adds no phone.
        val cases = listOf<(Cred) -> Unit>(
            { it.credTemplate = null },
            { it.credTemplate.cardPinTemplate.credTechnology = null },
            { it.credTemplate.externalId = null },
            { it.credHolder = null },
            { it.credHolder.emails.clear() }
        )
        for (mutate in cases) {
            // A fresh Cred for each case, so only one mutation is in effect at a time.
            val c = cred(fcFormat, 1234).also(mutate)
            assertFailsWith<SkipDomainObjectException> { d2a.toIssueAccessPassRequest(c) }
        }
        // a mobile phone alone is enough
        val c = cred(fcFormat, 1234).apply {
            credHolder.emails.clear()
            credHolder.phones.add(CredHolderPhone().apply { type = CredHolderPhoneType.MOBILE; phoneNumber = "+15550100" })
        }
        assertEquals("+15550100", d2a.toIssueAccessPassRequest(c).phone_number)
    }

    private fun image(format: String): ByteArray = ByteArrayOutputStream().also {
        // ImageIO.write returns false when no writer exists for the format, so the assert catches
        // an image that was never written.
        assertTrue(ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), format, it))
    }.toByteArray()

    @Test
    fun photoGoesAsPngAndDatesAsIsoUtc() {
        val c = cred(null, 1).apply {
            effective = Date.from(Instant.parse("2024-03-01T08:15:30.250Z"))
            expires = Date.from(Instant.parse("2025-12-31T23:59:59Z"))
            credHolder.photo = CredHolderPhoto().apply { image = CredHolderImage().apply { bytes = image("jpg") } }
        }
        val issue = d2a.toIssueAccessPassRequest(c)
        // The fraction of a second is dropped, so dates go with whole seconds in UTC.
        assertEquals("2024-03-01T08:15:30Z", issue.start_date)
        assertEquals("2025-12-31T23:59:59Z", issue.expiration_date)
        val png = Base64.getDecoder().decode(issue.employee_photo)
        // The JPEG photo was converted: the decoded bytes begin with the PNG signature, and the
        // image keeps its 3-pixel width.
        assertEquals(listOf(0x89, 0x50, 0x4E, 0x47), png.take(4).map { it.toInt() and 0xFF })
        assertEquals(3, ImageIO.read(ByteArrayInputStream(png)).width)

        val update = d2a.toUpdateAccessPassRequest(c)
        assertEquals("2025-12-31T23:59:59Z", update.expiration_date)
        assertEquals(issue.employee_photo, update.employee_photo)
        assertEquals("Ann Lee", update.full_name)

        val pngBytes = image("png")
        c.credHolder.photo.image.bytes = pngBytes
        // A photo that is already PNG is sent unchanged, as the base64 of exactly its stored
        // bytes.
        assertEquals(Base64.getEncoder().encodeToString(pngBytes), d2a.toUpdateAccessPassRequest(c).employee_photo)
    }

    @Test
    fun cardNumberConversionsRoundTrip() {
        // Site code 7 sits above bit 16 and card number 1234 in the low 16 bits.
        val raw = BigInteger.valueOf((7L shl 16) or 1234L)
        val parsed = Domain2AccessGrid.parse26BitRawCredNum(raw)
        assertEquals(Domain2AccessGrid.Companion.Parsed26BitRaw("1234", "7"), parsed)
        // With the raw flag true, the card number and site code rebuild the same value; with it
        // false, only the card number 1234 comes back.
        assertEquals(raw, Domain2AccessGrid.computeCredNumFromAccessGrid(parsed.cardNumber, parsed.siteCode, true))
        assertEquals(BigInteger.valueOf(1234), Domain2AccessGrid.computeCredNumFromAccessGrid("1234", "7", false))
        // With the facility-code 26-bit format the result is the card number alone, since the site
        // code has its own field.
        assertEquals(BigInteger.valueOf(1234), Domain2AccessGrid.computeCredNumFromAccessGridWithFormat(
            parsed.cardNumber, parsed.siteCode, CommonDataFormats._26_BIT_WIEGAND_WITH_FACILITY_CODE()))
    }
}
