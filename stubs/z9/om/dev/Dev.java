// Stand-in for the host's Dev entity (abstract root of the device types).
package z9.om.dev;

import javax.persistence.*;
import z9.om.Account;
import z9.om.Node;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public abstract class Dev {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    private String uuid = java.util.UUID.randomUUID().toString();
    private String name;
    private Boolean enabled;
    @Enumerated(EnumType.STRING)
    private DevMod devMod;
    @Enumerated(EnumType.STRING)
    private DevSubType devSubType;
    @Enumerated(EnumType.STRING)
    private DevUse devUse;
    @ManyToOne
    private Dev physicalParent;
    @ManyToOne
    private Node node;
    @ManyToOne
    private Account account;
    private String timeZone;
    private Boolean ignoreDaylightSavings;
    @Embedded
    private DevConfig devConfig = new DevConfig();

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }

    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public Boolean getEnabled() { return enabled; }
    public void setEnabled(Boolean enabled) { this.enabled = enabled; }

    public DevMod getDevMod() { return devMod; }
    public void setDevMod(DevMod devMod) { this.devMod = devMod; }

    public DevSubType getDevSubType() { return devSubType; }
    public void setDevSubType(DevSubType devSubType) { this.devSubType = devSubType; }

    public DevUse getDevUse() { return devUse; }
    public void setDevUse(DevUse devUse) { this.devUse = devUse; }

    public Dev getPhysicalParent() { return physicalParent; }
    public void setPhysicalParent(Dev physicalParent) { this.physicalParent = physicalParent; }

    public Node getNode() { return node; }
    public void setNode(Node node) { this.node = node; }

    public Account getAccount() { return account; }
    public void setAccount(Account account) { this.account = account; }

    public String getTimeZone() { return timeZone; }
    public void setTimeZone(String timeZone) { this.timeZone = timeZone; }

    public Boolean getIgnoreDaylightSavings() { return ignoreDaylightSavings; }
    public void setIgnoreDaylightSavings(Boolean ignoreDaylightSavings) { this.ignoreDaylightSavings = ignoreDaylightSavings; }

    public DevConfig getDevConfig() { return devConfig; }
    public void setDevConfig(DevConfig devConfig) { this.devConfig = devConfig; }
}
