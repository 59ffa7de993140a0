// Stand-in for the host's DataFormat entity (abstract root of the format types).
package z9.om.cred.dataformat;

import javax.persistence.*;
import z9.om.Account;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public abstract class DataFormat {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    @Enumerated(EnumType.STRING)
    private DataFormatType dataFormatType;
    private String name;
    private String externalId;
    @ManyToOne
    private Account account;

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }

    public DataFormatType getDataFormatType() { return dataFormatType; }
    public void setDataFormatType(DataFormatType dataFormatType) { this.dataFormatType = dataFormatType; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getExternalId() { return externalId; }
    public void setExternalId(String externalId) { this.externalId = externalId; }

    public Account getAccount() { return account; }
    public void setAccount(Account account) { this.account = account; }
}
