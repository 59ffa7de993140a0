// Stand-in for the host's Cred entity.
package z9.om.cred;

import javax.persistence.*;
import z9.om.credholder.CredHolder;

@Entity
public class Cred {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    @Version
    private Integer version;
    @ManyToOne
    private CredTemplate credTemplate;
    @ManyToOne
    private CredHolder credHolder;
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    private CardPin cardPin;
    private java.util.Date effective;
    private java.util.Date expires;

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }

    public Integer getVersion() { return version; }
    public void setVersion(Integer version) { this.version = version; }

    public CredTemplate getCredTemplate() { return credTemplate; }
    public void setCredTemplate(CredTemplate credTemplate) { this.credTemplate = credTemplate; }

    public CredHolder getCredHolder() { return credHolder; }
    public void setCredHolder(CredHolder credHolder) { this.credHolder = credHolder; }

    public CardPin getCardPin() { return cardPin; }
    public void setCardPin(CardPin cardPin) { this.cardPin = cardPin; }

    public java.util.Date getEffective() { return effective; }
    public void setEffective(java.util.Date effective) { this.effective = effective; }

    public java.util.Date getExpires() { return expires; }
    public void setExpires(java.util.Date expires) { this.expires = expires; }
}
