// Stand-in for the host daemon's config: the JDBC URL and the AccessGrid drivers' configs, loadable with Jackson.
package z9.config;

public class DaemonConfig {
    private String jdbcUrl;
    private AccessGridDriverConfig accessGridDriverConfig = new AccessGridDriverConfig();
    private AccessGridWebhookConfig accessGridWebhookConfig;

    public String getJdbcUrl() { return jdbcUrl; }
    public void setJdbcUrl(String jdbcUrl) { this.jdbcUrl = jdbcUrl; }

    public AccessGridDriverConfig getAccessGridDriverConfig() { return accessGridDriverConfig; }
    public void setAccessGridDriverConfig(AccessGridDriverConfig accessGridDriverConfig) { this.accessGridDriverConfig = accessGridDriverConfig; }

    public AccessGridWebhookConfig getAccessGridWebhookConfig() { return accessGridWebhookConfig; }
    public void setAccessGridWebhookConfig(AccessGridWebhookConfig accessGridWebhookConfig) { this.accessGridWebhookConfig = accessGridWebhookConfig; }
}
