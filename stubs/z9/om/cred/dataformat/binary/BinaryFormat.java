// Stand-in for the host's BinaryFormat entity: maxBits and its ordered elements.
package z9.om.cred.dataformat.binary;

import javax.persistence.*;
import java.util.ArrayList;
import java.util.List;
import z9.om.cred.dataformat.DataFormat;
import z9.om.cred.dataformat.DataFormatType;

@Entity
public class BinaryFormat extends DataFormat {
    private int maxBits;
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @OrderColumn
    private List<BinaryElement> elements = new ArrayList<>();

    public BinaryFormat() {
        setDataFormatType(DataFormatType.BINARY);
    }

    public int getMaxBits() { return maxBits; }
    public void setMaxBits(int maxBits) { this.maxBits = maxBits; }

    public List<BinaryElement> getElements() { return elements; }
    public void setElements(List<BinaryElement> elements) { this.elements = elements; }
}
