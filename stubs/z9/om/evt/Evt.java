// Stand-in for the host's Evt entity.
package z9.om.evt;

import javax.persistence.*;

@Entity
public class Evt {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    @Enumerated(EnumType.STRING)
    private EvtCode evtCode;
    @Enumerated(EnumType.STRING)
    private EvtSubCode evtSubCode;
    private String externalEvtCodeId;
    private String externalEvtCodeText;
    private String externalSubCodeId;
    private String externalSubCodeText;
    private java.util.Date hwDateTime;
    private String externalId;
    @Embedded
    @AttributeOverrides({@AttributeOverride(name = "unid", column = @Column(name = "cred_unid"))})
    private EvtCredRef evtCredRef;
    @Embedded
    @AttributeOverrides({@AttributeOverride(name = "unid", column = @Column(name = "credHolder_unid")), @AttributeOverride(name = "name", column = @Column(name = "credHolder_name"))})
    private EvtCredHolderRef evtCredHolderRef;
    @Embedded
    @AttributeOverrides({@AttributeOverride(name = "unid", column = @Column(name = "dev_unid")), @AttributeOverride(name = "uuid", column = @Column(name = "dev_uuid"))})
    private EvtDevRef evtDevRef;
    @Embedded
    @AttributeOverrides({@AttributeOverride(name = "unid", column = @Column(name = "controller_unid")), @AttributeOverride(name = "uuid", column = @Column(name = "controller_uuid"))})
    private EvtDevRef evtControllerRef;
    @Embedded
    @AttributeOverrides({@AttributeOverride(name = "unid", column = @Column(name = "account_unid")), @AttributeOverride(name = "name", column = @Column(name = "account_name"))})
    private EvtAccountRef evtAccountRef;

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }

    public EvtCode getEvtCode() { return evtCode; }
    public void setEvtCode(EvtCode evtCode) { this.evtCode = evtCode; }

    public EvtSubCode getEvtSubCode() { return evtSubCode; }
    public void setEvtSubCode(EvtSubCode evtSubCode) { this.evtSubCode = evtSubCode; }

    public String getExternalEvtCodeId() { return externalEvtCodeId; }
    public void setExternalEvtCodeId(String externalEvtCodeId) { this.externalEvtCodeId = externalEvtCodeId; }

    public String getExternalEvtCodeText() { return externalEvtCodeText; }
    public void setExternalEvtCodeText(String externalEvtCodeText) { this.externalEvtCodeText = externalEvtCodeText; }

    public String getExternalSubCodeId() { return externalSubCodeId; }
    public void setExternalSubCodeId(String externalSubCodeId) { this.externalSubCodeId = externalSubCodeId; }

    public String getExternalSubCodeText() { return externalSubCodeText; }
    public void setExternalSubCodeText(String externalSubCodeText) { this.externalSubCodeText = externalSubCodeText; }

    public java.util.Date getHwDateTime() { return hwDateTime; }
    public void setHwDateTime(java.util.Date hwDateTime) { this.hwDateTime = hwDateTime; }

    public String getExternalId() { return externalId; }
    public void setExternalId(String externalId) { this.externalId = externalId; }

    public EvtCredRef getEvtCredRef() { return evtCredRef; }
    public void setEvtCredRef(EvtCredRef evtCredRef) { this.evtCredRef = evtCredRef; }

    public EvtCredHolderRef getEvtCredHolderRef() { return evtCredHolderRef; }
    public void setEvtCredHolderRef(EvtCredHolderRef evtCredHolderRef) { this.evtCredHolderRef = evtCredHolderRef; }

    public EvtDevRef getEvtDevRef() { return evtDevRef; }
    public void setEvtDevRef(EvtDevRef evtDevRef) { this.evtDevRef = evtDevRef; }

    public EvtDevRef getEvtControllerRef() { return evtControllerRef; }
    public void setEvtControllerRef(EvtDevRef evtControllerRef) { this.evtControllerRef = evtControllerRef; }

    public EvtAccountRef getEvtAccountRef() { return evtAccountRef; }
    public void setEvtAccountRef(EvtAccountRef evtAccountRef) { this.evtAccountRef = evtAccountRef; }
}
