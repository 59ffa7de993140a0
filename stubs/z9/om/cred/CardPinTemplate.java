// Stand-in for the host's CardPinTemplate entity.
package z9.om.cred;

import javax.persistence.*;
import z9.om.cred.datalayout.DataLayout;

@Entity
public class CardPinTemplate {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    @Enumerated(EnumType.STRING)
    private CredTechnology credTechnology;
    @Enumerated(EnumType.STRING)
    private CredComponentPresence credComponentPresence;
    @Enumerated(EnumType.STRING)
    private CredComponentPresence credNumPresence;
    @Enumerated(EnumType.STRING)
    private CredComponentPresence pinPresence;
    @ManyToOne
    private DataLayout dataLayout;

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }

    public CredTechnology getCredTechnology() { return credTechnology; }
    public void setCredTechnology(CredTechnology credTechnology) { this.credTechnology = credTechnology; }

    public CredComponentPresence getCredComponentPresence() { return credComponentPresence; }
    public void setCredComponentPresence(CredComponentPresence credComponentPresence) { this.credComponentPresence = credComponentPresence; }

    public CredComponentPresence getCredNumPresence() { return credNumPresence; }
    public void setCredNumPresence(CredComponentPresence credNumPresence) { this.credNumPresence = credNumPresence; }

    public CredComponentPresence getPinPresence() { return pinPresence; }
    public void setPinPresence(CredComponentPresence pinPresence) { this.pinPresence = pinPresence; }

    public DataLayout getDataLayout() { return dataLayout; }
    public void setDataLayout(DataLayout dataLayout) { this.dataLayout = dataLayout; }
}
