// Stand-in for the host's cred holder email, an element of CredHolder.emails.
package z9.om.credholder;

import javax.persistence.*;

@Embeddable
public class CredHolderEmail {
    @Enumerated(EnumType.STRING)
    private CredHolderEmailType type;
    private String emailAddress;

    public CredHolderEmailType getType() { return type; }
    public void setType(CredHolderEmailType type) { this.type = type; }

    public String getEmailAddress() { return emailAddress; }
    public void setEmailAddress(String emailAddress) { this.emailAddress = emailAddress; }
}
