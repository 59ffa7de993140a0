// Stand-in for the host's DataLayout entity (abstract root of the layout types).
package z9.om.cred.datalayout;

import javax.persistence.*;
import z9.om.Account;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public abstract class DataLayout {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    @Enumerated(EnumType.STRING)
    private DataLayoutType layoutType;
    private String name;
    private String externalId;
    @ManyToOne
    private Account account;
    private int priority;
    private Boolean enabled;

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }

    public DataLayoutType getLayoutType() { return layoutType; }
    public void setLayoutType(DataLayoutType layoutType) { this.layoutType = layoutType; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getExternalId() { return externalId; }
    public void setExternalId(String externalId) { this.externalId = externalId; }

    public Account getAccount() { return account; }
    public void setAccount(Account account) { this.account = account; }

    public int getPriority() { return priority; }
    public void setPriority(int priority) { this.priority = priority; }

    public Boolean getEnabled() { return enabled; }
    public void setEnabled(Boolean enabled) { this.enabled = enabled; }
}
