// Stand-in for the host's EncryptionKeyRef entity.
package z9.om.cred.encryptionkeys;

import javax.persistence.*;
import z9.om.Account;

@Entity
public class EncryptionKeyRef {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    private String algorithm;
    private Integer size;
    private String keyIdentifier;
    @ManyToOne
    private Account account;

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }

    public String getAlgorithm() { return algorithm; }
    public void setAlgorithm(String algorithm) { this.algorithm = algorithm; }

    public Integer getSize() { return size; }
    public void setSize(Integer size) { this.size = size; }

    public String getKeyIdentifier() { return keyIdentifier; }
    public void setKeyIdentifier(String keyIdentifier) { this.keyIdentifier = keyIdentifier; }

    public Account getAccount() { return account; }
    public void setAccount(Account account) { this.account = account; }
}
