/*
 * Combines source rows into one target value by handing only the first row to the configured
 * value-fetch strategy, while also deriving the entry primary-key property path that the
 * strategy's source fields belong to. setValueMode must run before getValue or batchPreCall,
 * because it both stores the strategy they call and fills entryPKPropName, which is left protected
 * for subclasses.
 */
package kd.bos.service.botp.convert.unionmode;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;
import kd.bos.service.botp.convert.var.IVariableMode;
import kd.bos.service.botp.convert.var.SourceFieldVariable;

public class AbstractUnionMode implements IUnionMode {

    @Override
    public IGetValueMode getValueMode() {
        return valueMode;
    }

    @Override
    public void setValueMode(IGetValueMode valueMode) {

        this.valueMode = valueMode;
        // Runs after the assignment because the lookup walks the variables of the strategy just
        // stored.
        this.findEntryPKPropName();
    }

    @Override
    public Object getValue(Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows) {
        // Only row 0 is read, so an empty list throws IndexOutOfBoundsException and later rows are
        // ignored.
        return this.valueMode.getValue(fldProperties, sourceRows.get(0));
    }

    @Override
    public boolean batchPreCall(Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows) {
        return this.valueMode.batchPreCall(fldProperties, sourceRows.get(0));
    }

    // 查找当前处理的分录主键属性名称
    private void findEntryPKPropName() {

        // Header fields keep the plain "id" default when no variable sits on an entry or subentry.
        this.entryPKPropName = "id";

        for (IVariableMode var : this.valueMode.getVars()) {

            if (!(var instanceof SourceFieldVariable))
                continue;

            SourceFieldVariable fieldVariable = (SourceFieldVariable) var;
            EntityType entityType = (EntityType) fieldVariable.getSourceField().getParent();

            // A subentry variable yields "entry.subentry.id" and stops the loop, so it wins over
            // any entry variable.
            if (entityType instanceof SubEntryType) {

                this.entryPKPropName = ((SubEntryType) entityType).getParent().getName() + "."
                        + entityType.getName() + ".id";
                break;
            }

            if (entityType instanceof EntryType) {

                // An entry variable does not break the loop, so a later entry variable overwrites
                // it; a field on "billentry" gives "billentry.id".
                this.entryPKPropName = entityType.getName() + ".id";
            }
        }
    }

    protected IGetValueMode valueMode;

    protected String entryPKPropName;
}
