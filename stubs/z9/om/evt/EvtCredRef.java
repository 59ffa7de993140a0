// Stand-in for the host's EvtCredRef: the Cred an Evt refers to.
package z9.om.evt;

import javax.persistence.*;

@Embeddable
public class EvtCredRef {
    private Integer unid;

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }
}
