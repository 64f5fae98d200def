package kd.bos.service.botp.convert.batchrequest;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 按组织隔离的基础资料字段赋值请求：一个目标行的一个基础资料字段，
 * with the id the mapping computed from the source rows (sourceRefId) and, once the batch has
 * found the basedata row usable in the target row's org, the id to write (targetRefId).
 */
public class OrgSeprFieldSetValueRequest {

    private FieldMapItem fieldMapItem;

    private IGetValueMode srcOrg_GetHandler;

    private BasedataProp targetFieldProp;

    private DynamicObject activeRow;

    /**
     * The id computed from the source rows; setValue never writes it.
     */
    private Object sourceRefId;

    /**
     * Has no getter and is read only by setValue, so it must be set before setValue runs.
     */
    private Object targetRefId;

    /**
     * Never null: starts empty and is filled through the live list from getSourceRows.
     */
    private List<DynamicObject> sourceRows = new ArrayList<>();

    public FieldMapItem getFieldMapItem() {
        return fieldMapItem;
    }

    public void setFieldMapItem(FieldMapItem fieldMapItem) {
        this.fieldMapItem = fieldMapItem;
    }

    /**
     * Reads the source row's org; null when the source has none.
     */
    public IGetValueMode getSrcOrg_GetHandler() {
        return srcOrg_GetHandler;
    }

    public void setSrcOrg_GetHandler(IGetValueMode srcOrg_GetHandler) {
        this.srcOrg_GetHandler = srcOrg_GetHandler;
    }

    public BasedataProp getTargetFieldProp() {
        return targetFieldProp;
    }

    public void setTargetFieldProp(BasedataProp targetFieldProp) {
        this.targetFieldProp = targetFieldProp;
    }

    /**
     * The target row the field belongs to.
     */
    public DynamicObject getActiveRow() {
        return activeRow;
    }

    public void setActiveRow(DynamicObject activeRow) {
        this.activeRow = activeRow;
    }

    public Object getSourceRefId() {
        return sourceRefId;
    }

    public void setSourceRefId(Object sourceRefId) {
        this.sourceRefId = sourceRefId;
    }

    public void setTargetRefId(Object targetRefId) {
        this.targetRefId = targetRefId;
    }

    /**
     * The source rows merged into the target row (live list).
     */
    public List<DynamicObject> getSourceRows() {
        return sourceRows;
    }

    /**
     * Writes targetRefId into the target row: the basedata object when it can be loaded, else the
     * id alone; an empty id clears the field.
     */
    public void setValue() {
        // Handled first, so the cache is never asked to load an empty id.
        if (IValidatorHanlder.EMPTY_VALUE.compareValue(targetRefId)) {
            targetFieldProp.setValueFast(activeRow, null);
            return;
        }
        // The type is asked for this row, because the group key records the type each row actually
        // references. A type that is not a DynamicObjectType throws ClassCastException.
        DynamicObjectType refType = (DynamicObjectType) targetFieldProp.getComplexType(activeRow);
        DynamicObject refObj = refType == null ? null
                : BusinessDataServiceHelper.loadSingleFromCache(targetRefId, refType);
        // When there is no type or the cache returns null, the bare id is written instead of an
        // object.
        targetFieldProp.setValueFast(activeRow, refObj == null ? targetRefId : refObj);
    }
}
