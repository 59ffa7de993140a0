// Stand-in for the host's image bytes of a cred holder photo.
package z9.om.credholder;

import javax.persistence.*;

@Embeddable
public class CredHolderImage {
    @Lob
    private byte[] bytes;

    public byte[] getBytes() { return bytes; }
    public void setBytes(byte[] bytes) { this.bytes = bytes; }
}
