// Stand-in for the host's element of a BinaryFormat: its type and its bit position and length.
package z9.om.cred.dataformat.binary;

import javax.persistence.*;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public abstract class BinaryElement {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    @Enumerated(EnumType.STRING)
    private BinaryElementType type;
    private int startBit;
    private int numBits;

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }

    public BinaryElementType getType() { return type; }
    public void setType(BinaryElementType type) { this.type = type; }

    public int getStartBit() { return startBit; }
    public void setStartBit(int startBit) { this.startBit = startBit; }

    public int getNumBits() { return numBits; }
    public void setNumBits(int numBits) { this.numBits = numBits; }
}
