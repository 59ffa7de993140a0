// Stand-in for the host's BasicDataLayout entity: a layout on one data format.
package z9.om.cred.datalayout.basic;

import javax.persistence.*;
import z9.om.cred.dataformat.DataFormat;
import z9.om.cred.datalayout.DataLayout;
import z9.om.cred.datalayout.DataLayoutType;

@Entity
public class BasicDataLayout extends DataLayout {
    @ManyToOne
    private DataFormat dataFormat;

    public BasicDataLayout() {
        setLayoutType(DataLayoutType.BASIC);
    }

    public DataFormat getDataFormat() { return dataFormat; }
    public void setDataFormat(DataFormat dataFormat) { this.dataFormat = dataFormat; }
}
