// Stand-in for the host's CredHolder entity.
package z9.om.credholder;

import javax.persistence.*;
import java.util.ArrayList;
import java.util.List;

@Entity
public class CredHolder {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    private String name;
    private String idNum;
    @ElementCollection(fetch = FetchType.EAGER)
    @OrderColumn
    private List<CredHolderPhone> phones = new ArrayList<>();
    @ElementCollection(fetch = FetchType.EAGER)
    @OrderColumn
    private List<CredHolderEmail> emails = new ArrayList<>();
    @Embedded
    private CredHolderPhoto photo;

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getIdNum() { return idNum; }
    public void setIdNum(String idNum) { this.idNum = idNum; }

    public List<CredHolderPhone> getPhones() { return phones; }
    public void setPhones(List<CredHolderPhone> phones) { this.phones = phones; }

    public List<CredHolderEmail> getEmails() { return emails; }
    public void setEmails(List<CredHolderEmail> emails) { this.emails = emails; }

    public CredHolderPhoto getPhoto() { return photo; }
    public void setPhoto(CredHolderPhoto photo) { this.photo = photo; }
}
