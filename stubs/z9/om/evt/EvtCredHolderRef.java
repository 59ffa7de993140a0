// Stand-in for the host's EvtCredHolderRef: the cred holder an Evt refers to.
package z9.om.evt;

import javax.persistence.*;

@Embeddable
public class EvtCredHolderRef {
    private Integer unid;
    private String name;

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
