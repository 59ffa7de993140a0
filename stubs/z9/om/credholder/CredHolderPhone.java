// Stand-in for the host's cred holder phone, an element of CredHolder.phones.
package z9.om.credholder;

import javax.persistence.*;

@Embeddable
public class CredHolderPhone {
    @Enumerated(EnumType.STRING)
    private CredHolderPhoneType type;
    private String phoneNumber;

    public CredHolderPhoneType getType() { return type; }
    public void setType(CredHolderPhoneType type) { this.type = type; }

    public String getPhoneNumber() { return phoneNumber; }
    public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }
}
