// Stand-in for the host daemon's globals: its config, health-check handler and the Hibernate SessionFactory on the config's JDBC URL.
package z9.daemon

import org.hibernate.SessionFactory
import org.hibernate.cfg.Configuration
import z9.config.DaemonConfig
import z9.drivers.diagnostics.HealthCheckHandler

class Z9DaemonGlobals(val daemonConfig: DaemonConfig) {
    val healthCheckHandler = HealthCheckHandler()

    val sessionFactory: SessionFactory = Configuration().apply {
        setProperty("hibernate.connection.driver_class", "org.h2.Driver")
        setProperty("hibernate.connection.url", daemonConfig.jdbcUrl)
        setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
        setProperty("hibernate.hbm2ddl.auto", "update")
        ENTITY_CLASSES.forEach { addAnnotatedClass(it) }
    }.buildSessionFactory()

    companion object {
        val ENTITY_CLASSES: List<Class<*>> = listOf(
            z9.om.Account::class.java, z9.om.Node::class.java,
            z9.om.dev.Dev::class.java, z9.om.dev.types.Controller::class.java, z9.om.dev.types.ControllerConfig::class.java,
            z9.om.cred.encryptionkeys.EncryptionKeyRef::class.java,
            z9.om.cred.Cred::class.java, z9.om.cred.CardPin::class.java,
            z9.om.cred.CredTemplate::class.java, z9.om.cred.CardPinTemplate::class.java,
            z9.om.credholder.CredHolder::class.java,
            z9.om.cred.datalayout.DataLayout::class.java, z9.om.cred.datalayout.basic.BasicDataLayout::class.java,
            z9.om.cred.dataformat.DataFormat::class.java, z9.om.cred.dataformat.binary.BinaryFormat::class.java,
            z9.om.cred.dataformat.binary.BinaryElement::class.java, z9.om.cred.dataformat.binary.FieldBinaryElement::class.java,
            z9.om.cred.dataformat.binary.ParityBinaryElement::class.java,
            z9.om.evt.Evt::class.java, z9.om.sync.SyncState::class.java, z9.om.sync.SyncStateElement::class.java,
        )
    }
}
