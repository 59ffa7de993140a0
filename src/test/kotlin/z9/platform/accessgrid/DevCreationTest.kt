/*
 * Exercises the AccessGrid device creation path. A factory looked up through DevPlatformMgr builds
 * DevCreationTemplateData_ACCESSGRID, whose generateData checks the licence and whose
 * generateData_ControllerLicensed makes the controller and, per account, a data layout. The
 * database and the platform registration are set up once in the companion. Each test gets its own
 * session with an open transaction, a node and a parent controller, all rolled back afterwards.
 * Accounts are made fresh inside tests so that layout queries see only what that call created.
 */
package z9.platform.accessgrid

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.hibernate.Session
import org.joda.time.DateTimeZone
import z9.config.DaemonConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.commondata.CommonDataLayouts
import z9.om.Account
import z9.om.Node
import z9.om.api.DevCreationTemplateParams
import z9.om.api.DevCreationTemplateType
import z9.om.cred.dataformat.binary.BinaryFormat
import z9.om.cred.datalayout.DataLayout
import z9.om.cred.datalayout.basic.BasicDataLayout
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevSubType
import z9.om.dev.DevUse
import z9.om.dev.types.Controller
import z9.platform.DevPlatformMgr

class DevCreationTest {
    companion object {
        private val globals = Z9DaemonGlobals(DaemonConfig().apply { jdbcUrl = "jdbc:h2:mem:devcreation;DB_CLOSE_DELAY=-1" })

        /**
         * The holder is registered once per JVM, before any test asks DevPlatformMgr for
         * factories.
         */
        init {
            DevPlatformMgr.register(AccessGridDevPlatformInfoHolder())
        }
    }

    /**
     * The transaction opened here spans the whole test; rollBack undoes every save, so tests don't
     * see each other's rows.
     */
    private val session: Session = globals.sessionFactory.openSession().also { it.beginTransaction() }
    private val node = Node().apply { name = "N" }.also { session.save(it) }
    private val parent = Controller().apply { name = "Parent" }.also { session.save(it) }
    private fun account() = Account().apply { name = "A" }.also { session.save(it) }

    /** As the host does it (the holder is registered once, as at its start): the factory class for the type, then its template data. */
    private fun templateData(type: DevCreationTemplateType, layouts: List<DataLayout> = emptyList()): DevCreationTemplateData_ACCESSGRID {
        DevPlatformMgr.verifyDevPlatformsContains(DevPlatform.ACCESSGRID)
        // The factory is always looked up under IO_CONTROLLER_ACCESSGRID_INTEGRATION, and the
        // requested type goes only into the params. This lets a test pass GENERIC and reach the
        // type check inside generateData.
        val factory = DevPlatformMgr.getFactoryClass(DevCreationTemplateType.IO_CONTROLLER_ACCESSGRID_INTEGRATION)!!
            .getDeclaredConstructor().newInstance()
        return factory.createTemplateData(node.unid.toLong(), "de", DevCreationTemplateParams(type), layouts)
            as DevCreationTemplateData_ACCESSGRID
    }

    /**
     * Lists the BasicDataLayout rows of one account; with a fresh account per case, single()
     * proves that exactly one layout was made.
     */
    private fun layoutOf(account: Account) = session.createQuery("from BasicDataLayout dl where dl.account = :account")
        .setParameter("account", account).list() as List<BasicDataLayout>

    private fun layout(bits: Int, priority: Int, enabled: Boolean = true) =
        CommonDataLayouts.forDataFormat(BinaryFormat().apply { maxBits = bits }).also {
            it.priority = priority
            it.enabled = enabled
        }

    @AfterTest
    fun rollBack() {
        session.transaction.rollback()
        session.close()
    }

    @Test
    fun licenceRefusesBeforeAnythingIsMadeAndOtherTypesFail() {
        val account = account()
        // In this setup generateData refuses with SecurityException, and the empty layout list
        // afterwards shows the refusal comes before any layout is created.
        assertFailsWith<SecurityException> {
            templateData(DevCreationTemplateType.IO_CONTROLLER_ACCESSGRID_INTEGRATION).generateData(session, node, parent, account)
        }
        assertEquals(emptyList(), layoutOf(account))
        // A template type other than the AccessGrid one is rejected with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> {
            templateData(DevCreationTemplateType.GENERIC).generateData(session, node, parent, account)
        }
    }

    @Test
    fun makesTheControllerAndASecondGetsAUniqueName() {
        val account = account()
        val data = templateData(DevCreationTemplateType.IO_CONTROLLER_ACCESSGRID_INTEGRATION)
        val c = data.generateData_ControllerLicensed(session, node, parent, account).devs.single() as Controller
        // The first controller is saved so that the second call finds its name taken and appends "
        // (2)".
        session.save(c)

        assertEquals(true, c.enabled)
        assertEquals(DevCreationTemplateType.IO_CONTROLLER_ACCESSGRID_INTEGRATION, c.devConfig.devCreationTemplateType)
        assertEquals(DevCreationTemplateType.IO_CONTROLLER_ACCESSGRID_INTEGRATION, c.controllerConfig.devCreationTemplateType)
        assertEquals(DevMod.IO_CONTROLLER_ACCESSGRID_INTEGRATION, c.devMod)
        assertEquals(DevUse.IO_CONTROLLER_SECONDARY, c.devUse)
        assertEquals(DevSubType.IO_CONTROLLER_INTEGRATION, c.devSubType)
        assertEquals(listOf(parent, node, account), listOf(c.physicalParent, c.node, c.account))
        assertEquals(DateTimeZone.getDefault().id, c.timeZone)
        assertEquals(false, c.ignoreDaylightSavings)
        assertEquals("de", c.controllerConfig.language)
        assertEquals(false, c.controllerConfig.devInitiatesConnection)

        val second = data.generateData_ControllerLicensed(session, node, parent, account).devs.single()
        assertEquals(c.name + " (2)", second.name)
    }

    @Test
    fun newLayoutGetsPriorityOneAboveTheHighestEnabledConflictingLayout() {
        // Neither of these conflicts with the 26-bit AccessGrid layout: the 26-bit one is disabled
        // and the other has 37 bits. The new layout therefore gets priority 0 despite their
        // priorities 7 and 9.
        val unrelated = listOf(layout(26, 7, enabled = false), layout(37, 9))
        val withoutConflict = account()
        templateData(DevCreationTemplateType.IO_CONTROLLER_ACCESSGRID_INTEGRATION, unrelated)
            .generateData_ControllerLicensed(session, node, parent, withoutConflict)
        assertEquals(0, layoutOf(withoutConflict).single().priority)

        val withConflicts = account()
        // Adding enabled 26-bit layouts at priorities 3 and 1 makes 3 the highest conflicting
        // priority, so the new layout gets 4.
        templateData(DevCreationTemplateType.IO_CONTROLLER_ACCESSGRID_INTEGRATION, unrelated + layout(26, 3) + layout(26, 1))
            .generateData_ControllerLicensed(session, node, parent, withConflicts)
        assertEquals(4, layoutOf(withConflicts).single().priority)
    }
}
