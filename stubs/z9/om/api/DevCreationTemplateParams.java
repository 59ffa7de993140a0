// Stand-in for the host's DevCreationTemplateParams: the template type and the optional settings it applies to a new device.
package z9.om.api;

import org.hibernate.Session;
import z9.om.dev.Dev;

public class DevCreationTemplateParams {
    private DevCreationTemplateType type;
    private String name;

    public DevCreationTemplateParams(DevCreationTemplateType type) { this.type = type; }

    public DevCreationTemplateType getType() { return type; }
    public void setType(DevCreationTemplateType type) { this.type = type; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    /** Sets on the device what these params hold. */
    public void applyTo(Dev dev, Session session) {
        if (name != null) {
            dev.setName(name);
        }
    }
}
