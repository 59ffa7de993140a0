/*
 * Checks on an in-memory H2 database that getOrCreateAccessGridDataLayout builds the AccessGrid
 * layout for an account once and hands the same object back on a second call.
 */
package z9.platform.accessgrid

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame
import z9.config.DaemonConfig
import z9.daemon.Z9DaemonGlobals
import z9.om.Account
import z9.om.cred.dataformat.DataFormatField
import z9.om.cred.dataformat.binary.BinaryFormat
import z9.om.cred.dataformat.binary.FieldBinaryElement

class DataLayoutTest {
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections for as long as the
     * JVM runs.
     */
    private val globals = Z9DaemonGlobals(DaemonConfig().apply { jdbcUrl = "jdbc:h2:mem:layout;DB_CLOSE_DELAY=-1" })

    @Test
    fun createsTheAccessGridLayoutOnceAndThenReusesIt() {
        val session = globals.sessionFactory.openSession()
        session.beginTransaction()
        val account = Account().apply { name = "A" }
        session.save(account)

        val layout = DevCreationTemplateData_ACCESSGRID.getOrCreateAccessGridDataLayout(session, account)
        session.transaction.commit()

        val format = layout.dataFormat as BinaryFormat
        assertEquals(DevCreationTemplateData_ACCESSGRID.ACCESSGRID_DATA_LAYOUT_EXTERNAL_ID, layout.externalId)
        // The layout is a 26-bit binary format whose facility code field has the fixed value 2.
        assertEquals(26, format.maxBits)
        val fc = format.elements.filterIsInstance<FieldBinaryElement>().single { it.field == DataFormatField.FACILITY_CODE }
        assertEquals(2, fc.staticValue.toInt())

        // assertSame within one open session shows that the second call finds the stored layout
        // rather than building another.
        assertSame(layout, DevCreationTemplateData_ACCESSGRID.getOrCreateAccessGridDataLayout(session, account))
        session.close()
    }
}
