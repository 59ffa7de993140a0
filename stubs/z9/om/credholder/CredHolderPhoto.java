// Stand-in for the host's cred holder photo, embedded in CredHolder.
package z9.om.credholder;

import javax.persistence.*;

@Embeddable
public class CredHolderPhoto {
    @Embedded
    private CredHolderImage image;

    public CredHolderImage getImage() { return image; }
    public void setImage(CredHolderImage image) { this.image = image; }
}
