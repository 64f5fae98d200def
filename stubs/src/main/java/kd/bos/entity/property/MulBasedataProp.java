// Stand-in for the host platform's class: a field that references several basedata rows; its
// value is a collection of rows, each holding one reference in "fbasedataid".
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicCollectionProperty implements IFieldHandle {
    public static final String REF_PROP_NAME = "fbasedataid";
    private final BasedataProp refBaseProp = new BasedataProp();

    public MulBasedataProp() {
        refBaseProp.setName(REF_PROP_NAME);
        refBaseProp.setAlias(REF_PROP_NAME);
    }

    /** The reference property of the rows. */
    public IComplexProperty getRefBaseProp() {
        return refBaseProp;
    }

    /** The id property of the rows' reference. */
    public DynamicProperty getRefIdProp() {
        return refBaseProp.getRefIdProp();
    }
}
