// Stand-in for the host's EvtDevRef: a device an Evt refers to.
package z9.om.evt;

import javax.persistence.*;

@Embeddable
public class EvtDevRef {
    private Integer unid;
    private String uuid;

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }

    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
}
