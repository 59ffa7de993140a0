// Stand-in for the host's FieldBinaryElement entity: a field's bits, with an optional static value.
package z9.om.cred.dataformat.binary;

import javax.persistence.*;
import z9.om.cred.dataformat.DataFormatField;

@Entity
public class FieldBinaryElement extends BinaryElement {
    @Enumerated(EnumType.STRING)
    private DataFormatField field;
    private java.math.BigInteger staticValue;

    public FieldBinaryElement() {
        setType(BinaryElementType.FIELD);
    }

    public DataFormatField getField() { return field; }
    public void setField(DataFormatField field) { this.field = field; }

    public java.math.BigInteger getStaticValue() { return staticValue; }
    public void setStaticValue(java.math.BigInteger staticValue) { this.staticValue = staticValue; }
}
