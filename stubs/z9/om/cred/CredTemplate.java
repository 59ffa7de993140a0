// Stand-in for the host's CredTemplate entity.
package z9.om.cred;

import javax.persistence.*;
import z9.om.Account;

@Entity
public class CredTemplate {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    private String externalId;
    private String tag;
    private String name;
    @ManyToOne
    private Account account;
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    private CardPinTemplate cardPinTemplate;

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }

    public String getExternalId() { return externalId; }
    public void setExternalId(String externalId) { this.externalId = externalId; }

    public String getTag() { return tag; }
    public void setTag(String tag) { this.tag = tag; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public Account getAccount() { return account; }
    public void setAccount(Account account) { this.account = account; }

    public CardPinTemplate getCardPinTemplate() { return cardPinTemplate; }
    public void setCardPinTemplate(CardPinTemplate cardPinTemplate) { this.cardPinTemplate = cardPinTemplate; }
}
