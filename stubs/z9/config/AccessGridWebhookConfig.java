// Stand-in for the host's AccessGridWebhookConfig bean, with its web server and keystore configs.
package z9.config;

public class AccessGridWebhookConfig {
    private boolean run;
    private String callbackUrl;
    private WebServerConfig webServerConfig = new WebServerConfig();
    private Integer numExecutorThreads;

    public boolean isRun() { return run; }
    public void setRun(boolean run) { this.run = run; }

    public String getCallbackUrl() { return callbackUrl; }
    public void setCallbackUrl(String callbackUrl) { this.callbackUrl = callbackUrl; }

    public WebServerConfig getWebServerConfig() { return webServerConfig; }
    public void setWebServerConfig(WebServerConfig webServerConfig) { this.webServerConfig = webServerConfig; }

    public Integer getNumExecutorThreads() { return numExecutorThreads; }
    public void setNumExecutorThreads(Integer numExecutorThreads) { this.numExecutorThreads = numExecutorThreads; }

    public static class WebServerConfig {
        private int listenPort;
        private boolean useHttps;
        private KeystoreConfig keystoreConfig;

        public int getListenPort() { return listenPort; }
        public void setListenPort(int listenPort) { this.listenPort = listenPort; }

        public boolean isUseHttps() { return useHttps; }
        public void setUseHttps(boolean useHttps) { this.useHttps = useHttps; }

        public KeystoreConfig getKeystoreConfig() { return keystoreConfig; }
        public void setKeystoreConfig(KeystoreConfig keystoreConfig) { this.keystoreConfig = keystoreConfig; }
    }

    public static class KeystoreConfig {
        private String keystore;
        private String keystorePassword;

        public String getKeystore() { return keystore; }
        public void setKeystore(String keystore) { this.keystore = keystore; }

        public String getKeystorePassword() { return keystorePassword; }
        public void setKeystorePassword(String keystorePassword) { this.keystorePassword = keystorePassword; }
    }
}
