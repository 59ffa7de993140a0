// Stand-in for the host's EvtAccountRef: the account an Evt refers to.
package z9.om.evt;

import javax.persistence.*;

@Embeddable
public class EvtAccountRef {
    private Integer unid;
    private String name;

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
