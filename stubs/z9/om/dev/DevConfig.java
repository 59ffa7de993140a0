// Stand-in for the host's dev config, embedded in Dev.
package z9.om.dev;

import javax.persistence.*;
import z9.om.api.DevCreationTemplateType;

@Embeddable
public class DevConfig {
    @Enumerated(EnumType.STRING)
    private DevCreationTemplateType devCreationTemplateType;

    public DevCreationTemplateType getDevCreationTemplateType() { return devCreationTemplateType; }
    public void setDevCreationTemplateType(DevCreationTemplateType devCreationTemplateType) { this.devCreationTemplateType = devCreationTemplateType; }
}
