package z9.drivers.accessgrid

import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory
import java.math.BigInteger
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.TimeZone
import org.hibernate.Session
import org.joda.time.DateTime
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.db.commondata.CommonDataFormats
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.access.AccessTransaction
import z9.drivers.access.dataformat.BitBuffer
import z9.drivers.access.dataformat.DataFormatter
import z9.drivers.access.dataformat.DataFormatterException
import z9.drivers.access.dataformat.DecodedRead
import z9.drivers.access.dataformat.DecodedReadElement
import z9.drivers.accessgrid.api.CloudEvent
import z9.drivers.accessgrid.api.EventLogEntryDto
import z9.drivers.accessgrid.api.IssueAccessPassRequest
import z9.drivers.accessgrid.api.UpdateAccessPassRequest
import z9.meta.ObjectModel
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.cred.Cred
import z9.om.cred.CredTechnology
import z9.om.cred.dataformat.DataFormatField
import z9.om.cred.dataformat.DataFormatType
import z9.om.cred.dataformat.binary.BinaryElementType
import z9.om.cred.dataformat.binary.BinaryFormat
import z9.om.cred.dataformat.binary.FieldBinaryElement
import z9.om.cred.datalayout.DataLayoutType
import z9.om.cred.datalayout.basic.BasicDataLayout
import z9.om.credholder.CredHolder
import z9.om.credholder.CredHolderEmailType
import z9.om.credholder.CredHolderPhoneType
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtCode
import z9.om.evt.EvtDevRef
import z9.om.evt.EvtSubCode
import z9.platform.accessgrid.DevCreationTemplateData_ACCESSGRID.Companion.ACCESSGRID_DEFAULT_FACILITY_CODE
import z9.util.NullSafe
import z9.xml.BinaryFormatRef
import z9.xml.CredRef
import z9.xml.CredTemplateRef
import z9.xml.DataLayoutRef

/**
 * File-private logger shared by all code in this file, tied to Domain2AccessGrid.
 */
private val logger: Logger =
    UnobfuscatedLoggerFactory.getLogger(
        Domain2AccessGrid::class.java,
        "z9.drivers.accessgrid",
        "Domain2AccessGrid"
    )

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class Domain2AccessGrid(
    val logPrefix: String = "",
    val classification: String = DEFAULT_CLASSIFICATION
) {
    private val seosTemplateIds = LinkedHashSet<String>()

    /**
     * Register an AccessGrid template ID (external_id) as a SEOS template.
     * toIssueAccessPassRequest will omit card data (card_number, site_code, card_bits)
     * for these templates.
     */
    fun registerSeosTemplate(templateId: String) {
        // The set ignores duplicates, so the logged size counts distinct template ids. It belongs
        // to this instance, so each Domain2AccessGrid keeps its own SEOS list.
        seosTemplateIds.add(templateId)
        logger.info("${logPrefix}registerSeosTemplate: $templateId (SEOS templates: ${seosTemplateIds.size})")
    }

    /** Check if a template ID (external_id) is a SEOS template */
    fun isSeosTemplate(templateId: String): Boolean = seosTemplateIds.contains(templateId)

    fun toIssueAccessPassRequest(cred: Cred): IssueAccessPassRequest {
        logger.info("${logPrefix}toIssueAccessPassRequest: ${CredRef(cred)}")
        // The checks run in this order and each throws SkipDomainObjectException, so only
        // ACCESSGRID credentials with a template external id and a holder reach the request.
        val credTemplate = cred.credTemplate
            ?: throw SkipDomainObjectException("Cred does not have a credTemplate")
        logger.info("${logPrefix}toIssueAccessPassRequest: ${CredRef(cred)} has ${CredTemplateRef(credTemplate)}")
        val cardPinTemplate = credTemplate.cardPinTemplate
            ?: throw SkipDomainObjectException("CredTemplate does not have a cardPinTemplate")
        val credTechnology = cardPinTemplate.credTechnology
            ?: throw SkipDomainObjectException("CardPinTemplate does not have a credTechnology")
        if (credTechnology != CredTechnology.ACCESSGRID) {
            throw SkipDomainObjectException("CredTechnology is not ${CredTechnology.ACCESSGRID}: $credTechnology")
        }

        val cardTemplateId: String = credTemplate.externalId
            ?: throw SkipDomainObjectException("CredTemplate does not have an externalId (AccessGrid template ID)")

        val credHolder: CredHolder = cred.credHolder
            ?: throw SkipDomainObjectException("Cred does not have a credHolder")
        val fullName = credHolder.name
        val employeeId: String? = getEmployeeId(cred)
        val email: String? = getEmailAddress(cred)
        val phoneNumber: String? = getPhoneNumber(cred)
        val startDate: String? = getStartDate(cred)
        val expirationDate: String? = getExpirationDate(cred)
        val employeePhoto: String? = getEmployeePhoto(cred)

        // Require at least one contact method
        if (email == null && phoneNumber == null) {
            // Checked before any card data is encoded, so a credential without contact details is
            // skipped without touching its binary format.
            throw SkipDomainObjectException("${CredRef(cred)} has no email address or phone number")
        }

        // Get card data based on format:
        // - SEOS: omit
        // - 26-bit Wiegand with FC: use card_number/site_code
        // - Other formats: use card_bits
        val isSeos = isSeosTemplate(cardTemplateId)
        // A SEOS template short-circuits card data, so getBinaryFormat and the credNum check never
        // run for it.
        val cardData: CardData = when {
            isSeos -> {
                logger.warn("${logPrefix}toIssueAccessPassRequest: ${CredRef(cred)} uses SEOS template - omitting card data (card_number, site_code, card_bits). SEOS credential data handling is not yet implemented.")
                CardData(cardNumber = null, siteCode = null, cardBits = null)
            }
            else -> getCardData(cred)
        }
        val siteCode = cardData.siteCode
        val cardNumber = cardData.cardNumber
        val cardBits = cardData.cardBits

        // The z9_cred_unid metadata key is what toEvtBuilder(CloudEvent) reads back first to find
        // the Cred. The key and the unid's decimal form must stay in step with findCredByUnid.
        return IssueAccessPassRequest(
            cardTemplateId,
            employeeId,
            null,
            siteCode,
            cardNumber,
            cardBits,
            null,
            fullName!!,
            email,
            phoneNumber,
            classification,
            startDate,
            expirationDate,
            employeePhoto,
            null,
            mapOf("z9_cred_unid" to cred.unid.toString())
        )
    }

    /**
     * Unlike issuing, updating does not check the template, technology or contact details. A null
     * holder name is passed through as is.
     */
    fun toUpdateAccessPassRequest(
        cred: Cred
    ): UpdateAccessPassRequest {
        logger.info("${logPrefix}toUpdateAccessPassRequest: ${CredRef(cred)}")
        val credHolder: CredHolder = cred.credHolder
            ?: throw SkipDomainObjectException("Cred does not have a credHolder")
        val fullName = credHolder.name
        val employeeId: String? = getEmployeeId(cred)
        val expirationDate: String? = getExpirationDate(cred)
        val employeePhoto: String? = getEmployeePhoto(cred)
        return UpdateAccessPassRequest(
            employeeId,
            fullName,
            classification,
            expirationDate,
            employeePhoto,
            null,
            null,
            mapOf("z9_cred_unid" to cred.unid.toString())
        )
    }

    private fun getEmployeeId(cred: Cred): String? {
        val credHolder = cred.credHolder ?: return null
        val idNum: String? = credHolder.idNum
        // A null or blank idNum falls back to the cred unid. For example, unid 42 gives "Z9-42".
        // The result is null only when there is no holder.
        return if (!NullSafe.isNullOrBlank(idNum)) idNum else "Z9-" + cred.unid
    }

    private fun getCardNumber(cred: Cred): String? {
        val cardPin = cred.cardPin ?: return null
        val credNum = cardPin.credNum ?: return null
        return credNum.toString()
    }

    private fun getSiteCode(cred: Cred): String? {
        // used for 26-bit wiegand
        val facilityCode = DbFacade.getFacilityCode(cred)
        return facilityCode?.toString()
    }

    /**
     * Data for card_bits, card_number or site_code.
     */
    data class CardData(
        val cardNumber: String?,
        val siteCode: String?,
        val cardBits: String?
    )

    /**
     * Determines what card data a [Cred] sends for AccessGrid enrollment.
     * - No binary format available: send credNum as card_number and the facility code as site_code.
     * - 26-bit Wiegand with a facility code field: send card_number and site_code
     *   (facility code defaults to 2 if the credential has none).
     * - Other formats: use the [BinaryFormat] to compute card_bits.
     */
    private fun getCardData(cred: Cred): CardData {
        val cardPin = cred.cardPin
        val credNum = cardPin?.credNum
        /**
         * Without a credNum the request is still built, just with no card_number, site_code or
         * card_bits.
         */
        if (credNum == null) {
            logger.warn("${logPrefix}getCardData: ${CredRef(cred)} has no credNum, returning empty card data")
            return CardData(null, null, null)
        }
        // Get the binary format from the credential's data layout
        val binaryFormat = try {
            getBinaryFormat(cred)
        } catch (e: UnconvertableDomainObjectException) {
            // If no binary format available, fall back to simple card_number approach
            logger.info("${logPrefix}getCardData: ${CredRef(cred)} - no binary format available: $e")
            // Every UnconvertableDomainObjectException from getBinaryFormat lands here, including
            // an unsupported layout or format type. site_code may still be null when the
            // credential has no facility code.
            return CardData(
                cardNumber = credNum.toString(),
                siteCode = getSiteCode(cred),
                cardBits = null
            )
        }
        val facilityCode: Int? = DbFacade.getFacilityCode(cred)
        val issueCode: BigInteger? = DbFacade.getIssueCode(cred)

        // Check if this is 26-bit Wiegand with facility code (send site_code + card_number)
        if (is26BitWiegandWithFacilityCode(binaryFormat, facilityCode)) {
            // 26-bit Wiegand with FC: send site_code and card_number
            // If FC is null, send 2
            val effectiveFacilityCode = facilityCode ?: ACCESSGRID_DEFAULT_FACILITY_CODE
            if (facilityCode == null) {
                logger.info("${logPrefix}getCardData: ${CredRef(cred)} - using default FC=$effectiveFacilityCode (no FC specified on credential)")
            }
            logger.info("${logPrefix}getCardData: ${CredRef(cred)} - using card_number/site_code for 26-bit Wiegand with FC=$effectiveFacilityCode")
            return CardData(
                cardNumber = credNum.toString(),
                siteCode = effectiveFacilityCode.toString(),
                cardBits = null
            )
        }

        // All other formats: construct card_bits from binary format
        logger.info("${logPrefix}getCardData: ${CredRef(cred)} - constructing card_bits for ${BinaryFormatRef(binaryFormat)}")

        val buffer = try {
            toBitBuffer(binaryFormat, credNum, facilityCode, issueCode)
        } catch (e: DataFormatterException) {
            // Unlike the missing-format case above, an encoding failure is not recovered from. It
            // propagates out of toIssueAccessPassRequest.
            throw UnconvertableDomainObjectException("Failed to encode card bits: $e", e)
        }

        val cardBitsHex = toCardBitsHex(buffer)
        logger.info("${logPrefix}getCardData: ${CredRef(cred)} - card_bits=$cardBitsHex (${buffer.size} bits)")
        return CardData(
            cardNumber = null,
            siteCode = null,
            cardBits = cardBitsHex
        )
    }

    /**
     * Checks if the binary format is 26-bit Wiegand with facility code.
     * Returns true if:
     * 1. The format is 26 bits total
     * 2. The format has a facility code field
     */
    private fun is26BitWiegandWithFacilityCode(binaryFormat: BinaryFormat, facilityCode: Int?): Boolean {
        if (binaryFormat.maxBits != 26) {
            return false
        }
        // Check if the format has a facility code field
        if (!hasFacilityCodeField(binaryFormat)) {
            return false
        }
        // Facility code field has a static value in the binary format
        val facilityCodeField = getFacilityCodeField(binaryFormat)
        if (facilityCodeField?.staticValue != null) {
            return true
        }
        // If facility code field has no static value, it comes from the credential
        // In this case, use the actual facility code or default to 2 if null
        return facilityCode != null || true // Always return true since we'll use default 2 if null
    }

    /**
     * Checks if the binary format is 26-bit raw (no facility code).
     * Returns true if: total bits equals 26 and omits the "FacilityCode" field.
     */
    private fun is26BitRaw(binaryFormat: BinaryFormat): Boolean {
        if (binaryFormat.maxBits != 26) {
            return false
        }
        // Check if the format has a facility code field
        if (hasFacilityCodeField(binaryFormat)) {
            return false
        }
        return true
    }

    /**
     * Checks if the binary format contains a FacilityCode field
     */
    private fun hasFacilityCodeField(binaryFormat: BinaryFormat): Boolean {
        return getFacilityCodeField(binaryFormat) != null
    }

    /**
     * Returns the FacilityCode field element from the binary format, or null if not present
     */
    private fun getFacilityCodeField(binaryFormat: BinaryFormat): FieldBinaryElement? {
        // The element type is checked before casting, so proxySafeCast is only applied to FIELD
        // elements. The first FacilityCode field in element order is returned.
        for (e in binaryFormat.elements) {
            if (e.type == BinaryElementType.FIELD) {
                val fbe = ObjectModel.proxySafeCast(e, FieldBinaryElement::class.java)
                if (fbe.field == DataFormatField.FACILITY_CODE) {
                    return fbe
                }
            }
        }
        return null
    }


    /**
     * Checks if the binary format has a FacilityCode field that does NOT have a static value.
     * Returns false if the facility code is not present in the format.
     */
    private fun hasFacilityCodeButUnspecified(binaryFormat: BinaryFormat): Boolean {
        // A format with no FacilityCode field gives false, not true.
        val facilityCodeField = getFacilityCodeField(binaryFormat) ?: return false
        return facilityCodeField.staticValue == null
    }

    /**
     * Checks if the binary format contains an IssueCode field
     */
    private fun hasIssueCodeField(binaryFormat: BinaryFormat): Boolean {
        for (e in binaryFormat.elements) {
            if (e.type == BinaryElementType.FIELD) {
                val fbe = ObjectModel.proxySafeCast(e, FieldBinaryElement::class.java)
                if (fbe.field == DataFormatField.ISSUE_CODE) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Gets the binary format from the credential's data layout.
     * Throws UnconvertableDomainObjectException if the binary format is not available.
     */
    private fun getBinaryFormat(cred: Cred): BinaryFormat {
        val credTemplate = cred.credTemplate
            ?: throw UnconvertableDomainObjectException("Cred has no credTemplate")
        val cardPinTemplate = credTemplate.cardPinTemplate
            ?: throw UnconvertableDomainObjectException("CredTemplate has no cardPinTemplate")
        val dataLayout = cardPinTemplate.dataLayout
            ?: throw UnconvertableDomainObjectException("CardPinTemplate has no dataLayout")

        if (dataLayout.layoutType != DataLayoutType.BASIC) {
            throw UnconvertableDomainObjectException("Unsupported DataLayoutType: ${dataLayout.layoutType}")
        }
        val basicDataLayout = ObjectModel.proxySafeCast(dataLayout, BasicDataLayout::class.java)
        if (logger.isTraceEnabled) {
            logger.trace("${logPrefix}getBinaryFormat: ${CredTemplateRef(credTemplate)}: ${DataLayoutRef(basicDataLayout)}")
        }
        val dataFormat = basicDataLayout.dataFormat
            ?: throw UnconvertableDomainObjectException("BasicDataLayout has no dataFormat")

        if (dataFormat.dataFormatType != DataFormatType.BINARY) {
            throw UnconvertableDomainObjectException("Unsupported DataFormatType: ${dataFormat.dataFormatType}")
        }
        return ObjectModel.proxySafeCast(dataFormat, BinaryFormat::class.java)
    }

    fun toBitBuffer(
        binaryFormat: BinaryFormat,
        credNum: BigInteger,
        facilityCode: Int?,
        issueCode: BigInteger?
    ): BitBuffer {
        val formatter = DataFormatter.forDataFormat(binaryFormat)
        val decodedRead = DecodedRead(DecodedReadElement(DataFormatField.CRED_NUM, credNum))
        // FACILITY_CODE and ISSUE_CODE are added to the read only when the credential has them.
        // CRED_NUM is always present.
        if (facilityCode != null) {
            decodedRead.elements.add(DecodedReadElement(DataFormatField.FACILITY_CODE, facilityCode.toBigInteger()))
        }
        if (issueCode != null) {
            decodedRead.elements.add(DecodedReadElement(DataFormatField.ISSUE_CODE, issueCode))
        }
        val bb = BitBuffer(binaryFormat.maxBits, binaryFormat.maxBits)
        formatter.encode(bb, decodedRead)
        return bb
    }

    /**
     * Converts a [BitBuffer] to an uppercase hex string, padding with ones on the right to 8-bit align.
     */
    fun toCardBitsHex(bb: BitBuffer): String {
        var binaryString: String = bb.toBinaryString()
        // pad out to 8-bit boundary with ones
        val rem = binaryString.length % 8
        if (rem != 0) {
            val r = 8 - rem
            binaryString += "1".repeat(r)
        }
        // The padding above makes the length a multiple of 8, so every 4-bit chunk is a full
        // nibble and gives exactly one hex digit. Leading zero nibbles stay as "0", so the hex
        // length is always the padded bit count / 4. For example, 26 bits get 6 ones of padding,
        // making 32 bits and 8 hex digits.
        val hex: String = binaryString.chunked(4)
            .joinToString("") { nibble -> nibble.toInt(2).toString(16) }
        return hex.uppercase()
    }

    private fun getPhoneNumber(cred: Cred): String? {
        val credHolder = cred.credHolder ?: return null
        var phoneNumber: String? = null
        // Only MOBILE numbers count. When several exist, the last one in iteration order wins, and
        // a blank one makes the result null.
        for (phone in credHolder.phones) {
            if (phone.type == CredHolderPhoneType.MOBILE) {
                phoneNumber = phone.phoneNumber
            }
        }
        if (NullSafe.isNullOrBlank(phoneNumber)) {
            return null
        }
        return phoneNumber
    }

    private fun getEmailAddress(cred: Cred): String? {
        val credHolder = cred.credHolder ?: return null
        var emailAddress: String? = null
        // Only HOME addresses count. When several exist, the last one in iteration order wins, and
        // a blank one makes the result null.
        for (email in credHolder.emails) {
            if (email.type == CredHolderEmailType.HOME) {
                emailAddress = email.emailAddress
            }
        }
        if (NullSafe.isNullOrBlank(emailAddress)) {
            return null
        }
        return emailAddress
    }

    private fun getStartDate(cred: Cred): String? {
        val effective = AccessTransaction.getEffective(cred) ?: return null
        // The output has no milliseconds and always ends in a literal Z, because the formatter's
        // zone is fixed to UTC.
        return iso8601Format.format(effective)
    }

    private fun getExpirationDate(cred: Cred): String? {
        val expires = AccessTransaction.getExpires(cred) ?: return null
        return iso8601Format.format(expires)
    }

    private fun getEmployeePhoto(cred: Cred): String? {
        val credHolder = cred.credHolder ?: return null
        val photo = credHolder.photo ?: return null
        val image = photo.image ?: return null
        val bytes = image.bytes ?: return null
        if (bytes.isEmpty()) return null

        // Send the photo as PNG, converting if needed
        val pngBytes = ensurePng(bytes)
        return Base64.getEncoder().encodeToString(pngBytes)
    }

    /**
     * Ensures the image bytes are in PNG format. If already PNG, returns as-is.
     * Otherwise converts from any ImageIO-supported format to PNG.
     */
    private fun ensurePng(bytes: ByteArray): ByteArray {
        // Check PNG magic bytes: 0x89 0x50 0x4E 0x47
        if (bytes.size >= 4 &&
            bytes[0] == 0x89.toByte() &&
            bytes[1] == 0x50.toByte() &&
            bytes[2] == 0x4E.toByte() &&
            bytes[3] == 0x47.toByte()
        ) {
            // Only the first four signature bytes are compared; any image starting with them is
            // passed through unchanged.
            return bytes
        }

        // Convert to PNG using ImageIO
        val image = javax.imageio.ImageIO.read(java.io.ByteArrayInputStream(bytes))
            ?: throw IllegalArgumentException("Cannot decode image for PNG conversion")

        val out = java.io.ByteArrayOutputStream()
        javax.imageio.ImageIO.write(image, "PNG", out)
        return out.toByteArray()
    }

    // ========== CloudEvent Conversion ==========

    /**
     * Converts an AccessGrid CloudEvent to an EvtBuilder for Z9 event logging.
     *
     * Correlation strategy (in priority order):
     * 1. z9_cred_unid in event metadata
     * 2. access_pass_id matched against Cred.cardPin.registrationCode
     *
     * @param event The AccessGrid CloudEvent
     * @param session Hibernate session for looking up Creds
     * @param controllerRef Optional reference to the controller
     * @return EvtBuilder ready to be built and saved, or null if event cannot be converted
     */
    fun toEvtBuilder(
        event: CloudEvent,
        session: Session,
        controllerRef: EvtDevRef?,
        accountRef: EvtAccountRef?
    ): EvtBuilder? {
        // Only a missing type drops the event. Every other gap, such as no time, id or Cred, still
        // yields a builder.
        val eventType = event.type ?: return null
        val data = event.data
        // The data's id takes precedence over accessPassId whenever both are present.
        val accessPassId = data?.id ?: data?.accessPassId

        // Determine EvtCode from event type
        val evtCode = toEvtCodeFromCloudEvent(eventType)
        val b = EvtBuilder(evtCode)

        // Carry the AccessGrid event type as the external event code for unmapped events
        if (evtCode == EvtCode.EXTERNAL) {
            b.externalEvtCodeId(toExternalEvtCodeId(event))
            b.externalEvtCodeText(toExternalEvtCodeText(event))
        } else if (evtCode == EvtCode.CRED_CLAIM_STATUS_EXTERNAL) {
            val stateText = toExternalClaimStatusText(eventType)
            b.evtSubCode(EvtSubCode.EXTERNAL)
            b.externalSubCodeId(stateText)
            b.externalSubCodeText(stateText)
        }

        // Set event time
        event.time?.let { timeStr ->
            try {
                // An unparseable time only logs a warning, and the event is still returned without
                // a hardware time.
                val dateTime = DateTime.parse(timeStr)
                b.hwDateTime(dateTime)
            } catch (e: IllegalArgumentException) {
                logger.warn("${logPrefix}toEvtBuilder: failed to parse event time: ${event.time}")
            }
        }

        // external_id is limited to 36 characters
        b.externalId(event.id?.take(EVT_EXTERNAL_ID_MAX_LENGTH))

        // Look up associated Cred - try z9_cred_unid first, then fall back to access_pass_id
        var cred: Cred? = null
        var credLookupMethod: String? = null

        // First: try z9_cred_unid from metadata
        val z9CredUnid = data?.metadata?.get("z9_cred_unid") as? String
        if (z9CredUnid != null) {
            cred = findCredByUnid(session, z9CredUnid)
            if (cred != null) {
                credLookupMethod = "z9_cred_unid=$z9CredUnid"
            } else {
                logger.info("${logPrefix}toEvtBuilder: z9_cred_unid=$z9CredUnid in metadata but credential not found in database")
            }
        } else {
            logger.info("${logPrefix}toEvtBuilder: no z9_cred_unid in event metadata (metadata=${data?.metadata})")
        }

        // Fallback: try access_pass_id matched against registrationCode
        if (cred == null && accessPassId != null) {
            cred = findCredByAccessPassId(session, accessPassId)
            if (cred != null) {
                credLookupMethod = "registrationCode=$accessPassId"
            } else {
                logger.info("${logPrefix}toEvtBuilder: accessPassId=$accessPassId not found in registrationCode")
            }
        }

        if (cred != null) {
            logger.info("${logPrefix}toEvtBuilder: found ${CredRef(cred)} via $credLookupMethod for event ${event.type}")
            b.cred(cred)
            cred.credHolder?.let { holder ->
                b.credHolder(holder)
            }
        } else {
            logger.info("${logPrefix}toEvtBuilder: no credential found for event ${event.type}, accessPassId=$accessPassId, z9CredUnid=$z9CredUnid - EvtCredRef will be null")
        }

        // Set controller reference
        controllerRef?.let {
            // The same reference is recorded as both the device and the controller of the event.
            b.evtDevRef(it)
            b.evtControllerRef(it)
        }

        accountRef?.let {
            b.evtAccountRef(it)
        }

        return b
    }

    /**
     * Returns the raw AccessGrid event type string as the external event code id,
     * or "unknown" if the event has no type.
     */
    fun toExternalEvtCodeId(event: CloudEvent): String = event.type ?: "unknown"

    /**
     * Returns a human-readable display string for an external AccessGrid event.
     * Uses localized messages with key "AccessGrid.EventType.{eventType}",
     * falling back to a humanized version of the AccessGrid event type.
     */
    fun toExternalEvtCodeText(event: CloudEvent): String {
        val eventType = event.type ?: return "Unknown Event"
        val key = "AccessGrid.EventType.$eventType"
        return if (Messages.hasString(null, key)) {
            Messages.getString(key)
        } else {
            // Fallback: "ag.access_pass.issued" -> "Access Pass Issued"
            eventType
                .removePrefix("ag.")
                .split(Regex("[_.]"))
                .joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } }
        }
    }

    /**
     * Converts AccessGrid CloudEvent type to Z9 EvtCode.
     * EvtCode.EXTERNAL is the fallback for unmapped events,
     * with the raw event type preserved as the external event code id.
     */
    private fun toEvtCodeFromCloudEvent(eventType: String): EvtCode = when (eventType) {
        "ag.access_pass.issued" -> EvtCode.CRED_CLAIM_STATUS_IN_PROGRESS
        "ag.access_pass.created" -> EvtCode.CRED_CLAIM_STATUS_IN_PROGRESS
        "ag.access_pass.activated" -> EvtCode.CRED_CLAIM_STATUS_CLAIMED
        "ag.access_pass.suspended" -> EvtCode.CRED_CLAIM_STATUS_SUSPENDED
        "ag.access_pass.resumed" -> EvtCode.CRED_CLAIM_STATUS_CLAIMED
        "ag.access_pass.unlinked" -> EvtCode.CRED_CLAIM_STATUS_REMOVED
        "ag.access_pass.deleted" -> EvtCode.CRED_CLAIM_STATUS_DELETED
        else -> EvtCode.EXTERNAL
    }

    /**
     * Converts AccessGrid event log type names (and CloudEvent types) to Z9 EvtCode.
     */
    internal fun toEvtCodeFromEventLog(eventType: String): EvtCode = when (eventType) {
        "issue", "ag.access_pass.issued", "ag.access_pass.created" -> EvtCode.CRED_CLAIM_STATUS_IN_PROGRESS
        "install", "ag.access_pass.activated" -> EvtCode.CRED_CLAIM_STATUS_CLAIMED
        "suspend", "ag.access_pass.suspended" -> EvtCode.CRED_CLAIM_STATUS_SUSPENDED
        "resume", "ag.access_pass.resumed" -> EvtCode.CRED_CLAIM_STATUS_CLAIMED
        "unlink", "ag.access_pass.unlinked" -> EvtCode.CRED_CLAIM_STATUS_REMOVED
        "delete", "ag.access_pass.deleted" -> EvtCode.CRED_CLAIM_STATUS_DELETED
        else -> EvtCode.EXTERNAL
    }

    /**
     * Derives external_sub_code_text from the tail of the AccessGrid event type
     * (e.g. "ag.access_pass.suspended" -> "suspended").
     */
    private fun toExternalClaimStatusText(eventType: String): String =
        eventType.substringAfterLast('.')

    /**
     * Finds a Cred by its Z9 unid if the id is numeric.
     * Returns null if not numeric, not found, or any error occurs.
     */
    fun findCredByUnid(session: Session, unidStr: String): Cred? {
        // Non-numeric strings and values outside the Int range both give null here, and no query
        // is run.
        val unid = unidStr.toIntOrNull()
        if (unid == null) {
            logger.warn("${logPrefix}findCredByUnid: invalid unid string: $unidStr")
            return null
        }
        return try {
            val c = session.get(Cred::class.java, unid)
            if (c == null) {
                logger.info("${logPrefix}findCredByUnid: session.get returned null for unid=$unid")
            }
            c
        }
        catch (e: Exception) {
            logger.error("${logPrefix}findCredByUnid: exception loading Cred with unid=$unid: $e", e)
            null
        }
    }

    /**
     * Finds a Cred by its AccessGrid access pass ID (CardPin.registrationCode).
     */
    fun findCredByAccessPassId(session: Session, accessPassId: String): Cred? {
        // The registration code is matched exactly. With several matches, the HQL has no ordering,
        // so which Cred comes first is left to the database.
        val creds: List<Cred> = session.createQuery(
            "from Cred c where c.cardPin.registrationCode = :passId"
        ).setParameter("passId", accessPassId).list() as List<Cred>
        if (creds.isEmpty()) {
            if (logger.isDebugEnabled) {
                logger.debug("${logPrefix}findCredByAccessPassId: no Cred found for accessPassId=$accessPassId")
            }
            return null
        }
        if (creds.size > 1) {
            // Shouldn't happen, but log a warning and use the first one
            logger.warn("${logPrefix}findCredByAccessPassId: multiple Creds found for accessPassId=$accessPassId, using first")
        }
        return creds[0]
    }

    /**
     * Converts an AccessGrid EventLogEntryDto to an EvtBuilder for Z9 event logging.
     *
     * Correlation: uses access_pass_id from metadata, falling back to key_card_id,
     * matched against Cred.cardPin.registrationCode.
     *
     * @param entry The AccessGrid EventLogEntryDto
     * @param session Hibernate session for looking up Creds
     * @param controllerRef Optional reference to the controller
     * @return EvtBuilder ready to be built and saved, or null if event cannot be converted
     */
    fun toEvtBuilder(
        entry: EventLogEntryDto,
        session: Session,
        controllerRef: EvtDevRef?,
        accountRef: EvtAccountRef?
    ): EvtBuilder? {
        // Only a missing event name drops the entry. An entry without a matching Cred is still
        // returned.
        val eventType = entry.event ?: return null

        // Determine EvtCode from event type name
        val evtCode = toEvtCodeFromEventLog(eventType)
        val b = EvtBuilder(evtCode)

        // Carry the raw AccessGrid event type as the external event code for unmapped events
        if (evtCode == EvtCode.EXTERNAL) {
            b.externalEvtCodeId(eventType)
            b.externalEvtCodeText(toEventLogCodeText(eventType))
        } else if (evtCode == EvtCode.CRED_CLAIM_STATUS_EXTERNAL) {
            val stateText = toExternalClaimStatusText(eventType)
            b.evtSubCode(EvtSubCode.EXTERNAL)
            b.externalSubCodeId(stateText)
            b.externalSubCodeText(stateText)
        }

        // Set event time
        entry.created_at?.let { timeStr ->
            try {
                // As in the CloudEvent path, a bad created_at leaves the event without a hardware
                // time instead of dropping it.
                val dateTime = DateTime.parse(timeStr)
                b.hwDateTime(dateTime)
            } catch (e: IllegalArgumentException) {
                logger.warn("${logPrefix}toEvtBuilder(EventLog): failed to parse event time: ${entry.created_at}")
            }
        }

        // external_id is limited to 36 characters
        b.externalId(entry.id.take(EVT_EXTERNAL_ID_MAX_LENGTH))

        // Look up associated Cred via access_pass_id (or key_card_id) -> registrationCode
        val metadata = entry.metadata
        // access_pass_id wins over key_card_id. A value that is not a String counts as absent.
        // This path never consults z9_cred_unid.
        val accessPassId = metadata?.get("access_pass_id") as? String
            ?: metadata?.get("key_card_id") as? String
        if (accessPassId != null) {
            val cred = findCredByAccessPassId(session, accessPassId)
            if (cred != null) {
                b.cred(cred)
                cred.credHolder?.let { holder ->
                    b.credHolder(holder)
                }
            }
        }

        // Set controller reference
        controllerRef?.let {
            b.evtDevRef(it)
            b.evtControllerRef(it)
        }

        accountRef?.let {
            b.evtAccountRef(it)
        }

        return b
    }

    /**
     * Returns a human-readable display string for an EventLog event type name.
     * Uses localized messages with key "AccessGrid.EventLogType.{eventType}",
     * falling back to CloudEvent messages, then humanized event name.
     */
    internal fun toEventLogCodeText(eventType: String): String {
        // Lookup order is the EventLogType key, then the EventType key, then a humanized name. For
        // example, "key_card.created" becomes "Key Card Created".
        val key = "AccessGrid.EventLogType.$eventType"
        return if (Messages.hasString(null, key)) {
            Messages.getString(key)
        } else {
            // Try CloudEvent-style key as fallback
            val cloudEventKey = "AccessGrid.EventType.$eventType"
            if (Messages.hasString(null, cloudEventKey)) {
                Messages.getString(cloudEventKey)
            } else {
                // Fallback: "issue" -> "Issue", "install" -> "Install", etc.
                eventType
                    .removePrefix("ag.")
                    .split(Regex("[_.]"))
                    .joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } }
            }
        }
    }

    companion object {
        // Maximum length of an Evt external id
        const val EVT_EXTERNAL_ID_MAX_LENGTH = 36

        /**
         * Encodes a credNum with the 26-bit Wiegand raw format, then decodes the bits with the
         * 26-bit Wiegand facility code format to get the card number and site code.
         */
        @JvmStatic
        fun parse26BitRawCredNum(credNum: BigInteger): Parsed26BitRaw {
            // Raw and facility-code formats are both 26 bits, so the bits encoded from credNum are
            // reread under the facility-code layout. Any field the decode does not yield stays
            // "0".
            val rawFormat: BinaryFormat = CommonDataFormats._26_BIT_WIEGAND_RAW()
            val fcFormat: BinaryFormat = CommonDataFormats._26_BIT_WIEGAND_WITH_FACILITY_CODE()
            // Encode credNum to raw 26-bit bitstream
            val rawFormatter = DataFormatter.forDataFormat(rawFormat)
            val bb = BitBuffer(rawFormat.maxBits, rawFormat.maxBits)
            val decodedRead = DecodedRead(
                DecodedReadElement(DataFormatField.CRED_NUM, credNum)
            )
            rawFormatter.encode(bb, decodedRead)
            // Decode with FC format to extract CredNum and FacilityCode
            val fcFormatter = DataFormatter.forDataFormat(fcFormat)
            val out = fcFormatter.decode(bb)
            var cardNumber = "0"
            var siteCode = "0"
            for (el in out.elements) {
                when (el.field) {
                    DataFormatField.CRED_NUM -> cardNumber = el.value.toString()
                    DataFormatField.FACILITY_CODE -> siteCode = el.value.toString()
                    else -> { }
                }
            }
            return Parsed26BitRaw(cardNumber = cardNumber, siteCode = siteCode)
        }

        /**
         * Result of parsing a credential number for 26-bit formats.
         *
         * @param cardNumber The decoded card number ("0" if absent)
         * @param siteCode The decoded facility code ("0" if absent)
         */
        data class Parsed26BitRaw(
            val cardNumber: String,
            val siteCode: String
        )

        /**
         * Computes a credential number from AccessGrid's card_number/site_code.
         * Unparseable values count as 0.
         *
         * For 26-bit Wiegand raw:
         * - Credential number = (FC << 16) | CardNumber, using the low 8 bits of FC
         *   and the low 16 bits of the card number
         *
         * Otherwise:
         * - Credential number = card_number
         */
        @JvmStatic
        fun computeCredNumFromAccessGrid(cardNumber: String, siteCode: String, useRawFormat: Boolean): BigInteger {
            val cardNum = cardNumber.toLongOrNull() ?: 0L
            val fc = siteCode.toLongOrNull() ?: 0L
            return if (useRawFormat) {
                // Raw 26-bit: CredNum = (FC << 16) | CardNumber
                val combined = (((fc and 0xFFL) shl 16) or
                    (cardNum and 0xFFFFL))
                BigInteger.valueOf(combined)
            } else {
                // With FC format: CredNum is the card number
                BigInteger.valueOf(cardNum)
            }
        }

        /**
         * Encodes AccessGrid card_number/site_code back to a credential number using the specified binary format.
         */
        @JvmStatic
        fun computeCredNumFromAccessGridWithFormat(
            cardNumber: String,
            siteCode: String,
            binaryFormat: BinaryFormat
        ): BigInteger {
            // Unlike computeCredNumFromAccessGrid, a non-numeric card number throws
            // NumberFormatException here. A non-numeric site code only leaves FACILITY_CODE out of
            // the read.
            val cardNum = BigInteger(cardNumber)
            val fc: BigInteger? = siteCode.toLongOrNull()?.let { BigInteger.valueOf(it) }

            // Build decoded read from AccessGrid data
            val decodedRead = DecodedRead(
                DecodedReadElement(DataFormatField.CRED_NUM, cardNum)
            )
            if (fc != null) {
                decodedRead.elements.add(DecodedReadElement(DataFormatField.FACILITY_CODE, fc))
            }

            // Encode and decode to get the actual cred_num
            val formatter = DataFormatter.forDataFormat(binaryFormat)
            val bb = BitBuffer(binaryFormat.maxBits, binaryFormat.maxBits)
            // Encoding then decoding through the same format yields the cred number as the format
            // stores it, rather than the raw card_number text.
            formatter.encode(bb, decodedRead)
            val out = formatter.decode(bb)

            // Extract the CRED_NUM field
            for (el in out.elements) {
                if (el.field == DataFormatField.CRED_NUM) {
                    return el.value
                }
            }

            // Fallback to card number if no CRED_NUM field was decoded
            return cardNum
        }

        const val DEFAULT_CLASSIFICATION = "Standard"

        // ISO 8601 date format (UTC)
        private val iso8601Format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
    }
}
