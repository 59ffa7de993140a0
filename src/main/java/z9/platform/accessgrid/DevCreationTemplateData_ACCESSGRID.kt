package z9.platform.accessgrid

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.hibernate.Session
import org.joda.time.DateTimeZone
import z9.db.DbFacade
import z9.db.UniqueNameHelper
import z9.db.commondata.CommonDataFormats
import z9.db.commondata.CommonDataLayouts
import z9.db.importexport.demodata.DevCreationTemplateData
import z9.db.importexport.demodata.DevCreationTemplateDataFactory
import z9.db.importexport.demodata.DevCreationTemplateDataResult
import z9.db.importexport.demodata.DevNamer
import z9.drivers.spcore.SpCoreDriverHelper
import z9.license.LicenseFacade
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.Account
import z9.om.Node
import z9.om.api.DevCreationTemplateParams
import z9.om.api.DevCreationTemplateType
import z9.om.cred.dataformat.DataFormatType
import z9.om.cred.dataformat.binary.BinaryFormat
import z9.om.cred.datalayout.DataLayout
import z9.om.cred.datalayout.DataLayoutType
import z9.om.cred.datalayout.basic.BasicDataLayout
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevSubType
import z9.om.dev.DevUse
import z9.om.dev.types.Controller
import z9.presentation.StringFormatter
import z9.validation.NonConflictingBasicDataLayoutValidator

/**
 * Template data for creating AccessGrid IO Controller integration devices,
 * producing a [Controller] with [DevMod.IO_CONTROLLER_ACCESSGRID_INTEGRATION].
 */
@NoObfuscate(reason = NoObfuscateReason.EXTERNAL)
class DevCreationTemplateData_ACCESSGRID(
    nodeId: Long?,
    language: String?,
    devCreationTemplateParams: DevCreationTemplateParams,
    private val dataLayouts: List<DataLayout>
) : DevCreationTemplateData(nodeId, language, devCreationTemplateParams) {

    /**
     * Referenced by class in the platform info holder. The template data it builds keeps the
     * passed layouts for the priority computation.
     */
    class Factory : DevCreationTemplateDataFactory {
        fun createDevCreationTemplateParams(type: DevCreationTemplateType): DevCreationTemplateParams {
            return DevCreationTemplateParams(type)
        }

        override fun createTemplateData(
            nodeId: Long, language: String,
            devCreationTemplateParams: DevCreationTemplateParams,
            dataLayouts: List<DataLayout>
        ): DevCreationTemplateData {
            return DevCreationTemplateData_ACCESSGRID(
                nodeId, language, devCreationTemplateParams, dataLayouts
            )
        }
    }

    @Throws(Exception::class)
    override fun generateData(
        session: Session, node: Node, parentDev: Dev,
        account: Account?
    ): DevCreationTemplateDataResult {
        // Only the AccessGrid integration template type is handled. Any other type fails with
        // IllegalArgumentException before anything is created or saved.
        return when (devCreationTemplateParams.type) {
            DevCreationTemplateType.IO_CONTROLLER_ACCESSGRID_INTEGRATION ->
                generateData_Controller(session, node, parentDev, account)

            else -> throw IllegalArgumentException(
                "Unknown/unsupported DevCreationTemplateType: " +
                    devCreationTemplateParams.type
            )
        }
    }

    @Throws(Exception::class)
    private fun generateData_Controller(
        session: Session, node: Node, parentDev: Dev,
        account: Account?
    ): DevCreationTemplateDataResult {
        // Checked before any data layout is looked up or saved in the session.
        LicenseFacade.verifyDevPlatform(DevPlatform.ACCESSGRID, account)
        return generateData_ControllerLicensed(session, node, parentDev, account)
    }

    /** The body of [generateData_Controller] behind its licence check; called only from there (and tests). */
    @Throws(Exception::class)
    internal fun generateData_ControllerLicensed(
        session: Session, node: Node, parentDev: Dev,
        account: Account?
    ): DevCreationTemplateDataResult {
        logger.info("generateData_Controller: account=" + account?.getUnid())

        val stringFormatter = StringFormatter.INSTANCE(language)
        val result = ArrayList<Dev>()

        DevNamer(session)
        // Passes the device's current layouts so that a newly created layout gets a priority below
        // any layout that conflicts with it.
        val dataLayout = getOrCreateAccessGridDataLayout(session, account, dataLayouts)
        logger.info(
            "generateData_Controller: dataLayout=" + dataLayout.getUnid() +
                ", dataLayout.account=" + dataLayout.getAccount()?.getUnid()
        )

        val cParent = Controller()
        cParent.getDevConfig().setDevCreationTemplateType(devCreationTemplateParams.getType())
        // The params are applied before the settings below. The later null checks fill only the
        // name, time zone and daylight setting that are still unset. Enabled, dev mod, use, sub
        // type, parent, node and account are always overwritten.
        devCreationTemplateParams.applyTo(cParent, session)

        cParent.setEnabled(true)
        cParent.setDevMod(DevMod.IO_CONTROLLER_ACCESSGRID_INTEGRATION)
        if (cParent.getName() == null) {
            cParent.setName(stringFormatter.devModToStr(cParent.getDevMod()))
        }
        cParent.setDevSubType(cParent.getDevMod().getDevSubType())

        cParent.getControllerConfig().setDevCreationTemplateType(
            devCreationTemplateParams.getType()
        )
        cParent.setDevUse(DevUse.IO_CONTROLLER_SECONDARY)
        cParent.setDevSubType(DevSubType.IO_CONTROLLER_INTEGRATION)
        cParent.setPhysicalParent(parentDev)
        cParent.setNode(node)
        cParent.setAccount(account)

        // Default the time zone and daylight-savings setting when unset
        if (cParent.getTimeZone() == null) {
            cParent.setTimeZone(
                SpCoreDriverHelper.mapTimeZoneIdToControllerPreferred(
                    DbFacade.getTimeZone(
                        cParent, DateTimeZone.getDefault().getID()
                    )
                )
            )
        }

        if (cParent.getIgnoreDaylightSavings() == null) {
            cParent.setIgnoreDaylightSavings(false)
        }

        cParent.getControllerConfig().setLanguage(language)

        // The device never initiates the connection.
        cParent.getControllerConfig().setDevInitiatesConnection(false)

        // Runs after the default name is set, so a generated name is also made unique.
        UniqueNameHelper.ensureNameUnique_Dev(cParent, session)
        result.add(cParent)

        // The result always holds exactly one device, the controller.
        return DevCreationTemplateDataResult(result)

    }

    companion object {
        private val logger: Logger = LogManager.getLogger(DevCreationTemplateData_ACCESSGRID::class.java)

        val ACCESSGRID_DATA_LAYOUT_NAME: String = "AccessGrid 26-bit w/Facility Code"

        /**
         * The reuse key. Both the format and the layout are saved with this id, and the lookup
         * matches on it together with the account.
         */
        val ACCESSGRID_DATA_LAYOUT_EXTERNAL_ID: String = "ACCESSGRID_26BIT_FC"

        const val USE_26_BIT_RAW: Boolean = false

        /**
         * Default facility code for AccessGrid cards.
         */
        const val ACCESSGRID_DEFAULT_FACILITY_CODE: Int = 2

        /**
         * Look up or create an AccessGrid-specific 26-bit Wiegand DataLayout
         * that uses the facility code [ACCESSGRID_DEFAULT_FACILITY_CODE].
         *
         * If a DataLayout with externalId [ACCESSGRID_DATA_LAYOUT_EXTERNAL_ID] already
         * exists for the account, it is returned as-is.
         *
         * If not found, a new BasicDataLayout is created using
         * [CommonDataFormats._26_BIT_WIEGAND_WITH_FACILITY_CODE] and saved in the
         * caller's Hibernate session.
         *
         * @param session the Hibernate session
         * @param account the account (may be null)
         * @param existingDataLayouts currently assigned data layouts on the device.
         *        Used to compute a non-conflicting priority if we must create a new
         *        layout (i.e. assign a lower priority than any conflicting layout).
         * @return the existing or newly created BasicDataLayout
         */
        @JvmOverloads
        @JvmStatic
        fun getOrCreateAccessGridDataLayout(
            session: Session,
            account: Account?,
            existingDataLayouts: List<DataLayout> = emptyList()
        ): BasicDataLayout {
            // -----------------------------------------------------------------
            // Check for an existing DataLayout with our known externalId first.
            // If one exists, respect it as-is.
            // -----------------------------------------------------------------
            val existingLayouts: List<BasicDataLayout>
            // A null account needs its own query. In HQL, comparing to a null parameter with '='
            // matches no rows, so 'is null' is used to find layouts that have no account.
            if (account != null) {
                existingLayouts = session.createQuery(
                        "from BasicDataLayout dl " +
                        "where dl.externalId = :externalId " +
                        "and dl.account = :account"
                    )
                    .setParameter("externalId", ACCESSGRID_DATA_LAYOUT_EXTERNAL_ID)
                    .setParameter("account", account)
                    .list() as List<BasicDataLayout>
            } else {
                existingLayouts = session.createQuery(
                        "from BasicDataLayout dl " +
                        "where dl.externalId = :externalId " +
                        "and dl.account is null"
                    )
                    .setParameter("externalId", ACCESSGRID_DATA_LAYOUT_EXTERNAL_ID)
                    .list() as List<BasicDataLayout>
            }

            if (existingLayouts.isNotEmpty()) {
                // The query has no ordering, so if several rows share the id and account, which
                // one is reused is not fixed.
                val existing = existingLayouts[0]
                if (logger.isDebugEnabled()) {
                    logger.debug(
                        "getOrCreateAccessGridDataLayout: Reusing existing DataLayout '" +
                            existing.getName() + "' for account=" +
                            account?.getUnid()
                    )
                }
                return existing
            }

            // -----------------------------------------------------------------
            // Create a new AccessGrid DataLayout with our fixed facility code.
            // -----------------------------------------------------------------
            val binaryFormat =
                CommonDataFormats._26_BIT_WIEGAND_WITH_FACILITY_CODE(ACCESSGRID_DEFAULT_FACILITY_CODE)

            // Name and externalId interlink so getOrCreateAccessGridDataLayout
            // can find this record on subsequent calls.
            binaryFormat.setName(ACCESSGRID_DATA_LAYOUT_NAME)
            binaryFormat.setExternalId(ACCESSGRID_DATA_LAYOUT_EXTERNAL_ID)
            binaryFormat.setAccount(account)

            // Compute a priority below every enabled existing binary layout
            // that would conflict with the new format.
            var nextPriority = 0
            for (dl in existingDataLayouts) {
                // Non-basic, disabled, non-binary and format-less layouts are skipped and never
                // raise the priority. A null enabled flag counts as enabled.
                if (dl.getLayoutType() == DataLayoutType.BASIC) {
                    val bdl = dl as? BasicDataLayout ?: continue
                    if (bdl.getEnabled() == false) continue
                    val df = bdl.getDataFormat() ?: continue
                    if (df.getDataFormatType() == DataFormatType.BINARY) {
                        val existingBf = df as? BinaryFormat ?: continue
                        if (NonConflictingBasicDataLayoutValidator.wouldConflict(
                                binaryFormat, existingBf
                            )
                        ) {
                            logger.info(
                                "getOrCreateAccessGridDataLayout: Conflicting format exists: " +
                                    existingBf.getName() + " (maxBits=" + existingBf.getMaxBits() + ")" +
                                    ", assigning lower priority"
                            )
                            // One past the highest conflicting priority. For example, conflicts at
                            // priorities 0 and 3 give 4. With no conflicts it stays 0.
                            nextPriority = Math.max(nextPriority, dl.getPriority() + 1)
                        }
                    }
                }
            }

            // Persist the DataFormat before the DataLayout
            session.save(binaryFormat)

            val dataLayout = CommonDataLayouts.forDataFormat(binaryFormat)

            // Give the layout the same name and externalId as the format so
            // getOrCreateAccessGridDataLayout() can find this record.
            dataLayout.setName(ACCESSGRID_DATA_LAYOUT_NAME)
            dataLayout.setExternalId(ACCESSGRID_DATA_LAYOUT_EXTERNAL_ID)
            dataLayout.setAccount(account)
            // The priority is computed only for a new layout. A reused layout keeps its saved
            // priority, even if the device's layouts have changed since.
            dataLayout.setPriority(nextPriority)
            // Nothing is flushed or committed here, so transaction handling stays with the
            // caller's session.
            session.save(dataLayout)

            logger.info(
                "getOrCreateAccessGridDataLayout: Created new DataLayout '" +
                    ACCESSGRID_DATA_LAYOUT_NAME + "'" +
                    " with priority=" + nextPriority + " FC=" + ACCESSGRID_DEFAULT_FACILITY_CODE +
                    " for account=" + account?.getUnid()
            )

            return dataLayout
        }
    }
}
