// Stand-in for the host's parity element: one bit, even or odd (its type) over a bit range.
package z9.om.cred.dataformat.binary;

import javax.persistence.*;

@Entity
public class ParityBinaryElement extends BinaryElement {
    private int rangeStartBit;
    private int rangeNumBits;

    public int getRangeStartBit() { return rangeStartBit; }
    public void setRangeStartBit(int rangeStartBit) { this.rangeStartBit = rangeStartBit; }

    public int getRangeNumBits() { return rangeNumBits; }
    public void setRangeNumBits(int rangeNumBits) { this.rangeNumBits = rangeNumBits; }
}
