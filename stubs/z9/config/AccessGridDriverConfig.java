// Stand-in for the host's AccessGridDriverConfig bean.
package z9.config;

public class AccessGridDriverConfig {
    private String apiUrl;
    private String accountId;
    private String secretKey;
    private String classification;
    private Integer numExecutorThreads;

    public String getApiUrl() { return apiUrl; }
    public void setApiUrl(String apiUrl) { this.apiUrl = apiUrl; }

    public String getAccountId() { return accountId; }
    public void setAccountId(String accountId) { this.accountId = accountId; }

    public String getSecretKey() { return secretKey; }
    public void setSecretKey(String secretKey) { this.secretKey = secretKey; }

    public String getClassification() { return classification; }
    public void setClassification(String classification) { this.classification = classification; }

    public Integer getNumExecutorThreads() { return numExecutorThreads; }
    public void setNumExecutorThreads(Integer numExecutorThreads) { this.numExecutorThreads = numExecutorThreads; }
}
