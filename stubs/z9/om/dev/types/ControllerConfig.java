// Stand-in for the host's ControllerConfig entity.
package z9.om.dev.types;

import javax.persistence.*;
import z9.om.api.DevCreationTemplateType;
import z9.om.cred.encryptionkeys.EncryptionKeyRef;

@Entity
public class ControllerConfig {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    @OneToOne
    private Controller controller;
    @ManyToOne
    private EncryptionKeyRef encryptionKeyRef;
    @Enumerated(EnumType.STRING)
    private DevCreationTemplateType devCreationTemplateType;
    private String language;
    private Boolean devInitiatesConnection;

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }

    public Controller getController() { return controller; }
    public void setController(Controller controller) { this.controller = controller; }

    public EncryptionKeyRef getEncryptionKeyRef() { return encryptionKeyRef; }
    public void setEncryptionKeyRef(EncryptionKeyRef encryptionKeyRef) { this.encryptionKeyRef = encryptionKeyRef; }

    public DevCreationTemplateType getDevCreationTemplateType() { return devCreationTemplateType; }
    public void setDevCreationTemplateType(DevCreationTemplateType devCreationTemplateType) { this.devCreationTemplateType = devCreationTemplateType; }

    public String getLanguage() { return language; }
    public void setLanguage(String language) { this.language = language; }

    public Boolean getDevInitiatesConnection() { return devInitiatesConnection; }
    public void setDevInitiatesConnection(Boolean devInitiatesConnection) { this.devInitiatesConnection = devInitiatesConnection; }
}
