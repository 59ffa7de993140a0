// Stand-in for the host's SyncStateElement entity: what was last synced of one object to a destination.
package z9.om.sync;

import javax.persistence.*;

@Entity
public class SyncStateElement {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    @ManyToOne
    private SyncState syncState;
    @Enumerated(EnumType.STRING)
    private SyncObjType objType;
    private Integer objUnid;
    private int objVersion;
    private String remoteTag;

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }

    public SyncState getSyncState() { return syncState; }
    public void setSyncState(SyncState syncState) { this.syncState = syncState; }

    public SyncObjType getObjType() { return objType; }
    public void setObjType(SyncObjType objType) { this.objType = objType; }

    public Integer getObjUnid() { return objUnid; }
    public void setObjUnid(Integer objUnid) { this.objUnid = objUnid; }

    public int getObjVersion() { return objVersion; }
    public void setObjVersion(int objVersion) { this.objVersion = objVersion; }

    public String getRemoteTag() { return remoteTag; }
    public void setRemoteTag(String remoteTag) { this.remoteTag = remoteTag; }
}
