// Stand-in for the host's SyncState entity: one per sync destination.
package z9.om.sync;

import javax.persistence.*;

@Entity
public class SyncState {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    @Enumerated(EnumType.STRING)
    private SyncDestinationType destinationType;
    private String destinationId;

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }

    public SyncDestinationType getDestinationType() { return destinationType; }
    public void setDestinationType(SyncDestinationType destinationType) { this.destinationType = destinationType; }

    public String getDestinationId() { return destinationId; }
    public void setDestinationId(String destinationId) { this.destinationId = destinationId; }
}
