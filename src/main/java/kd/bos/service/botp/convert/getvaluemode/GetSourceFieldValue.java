package kd.bos.service.botp.convert.getvaluemode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.var.IVariableMode;
import kd.bos.service.botp.convert.var.SourceFieldVariable;
import kd.bos.service.botp.convert.var.UnknowVariable;

/**
 * 取源单字段值。
 * <p>
 * The field key may be led by entry keys and followed by referenced properties ("id",
 * "entryentity.id", "entryentity.qty", "material.number"). A key the source bill lacks gives an
 * UnknowVariable, which the caller reports; its value is always null.
 */
public class GetSourceFieldValue extends AbstractGetValueMode {

    private final SingleRuleContext ruleContext;

    private final String fieldKey;

    private final IVariableMode var;

    /**
     * Holds exactly one variable, the field this mode reads, so getVars always lists a single
     * entry.
     */
    private final List<IVariableMode> vars = new ArrayList<>(1);

    public GetSourceFieldValue(SingleRuleContext ruleContext, String fieldKey) {
        this.ruleContext = ruleContext;
        // A null key becomes empty and spaces are trimmed, so lookups, the variable and toString
        // all use the trimmed key.
        this.fieldKey = fieldKey == null ? "" : fieldKey.trim();
        this.var = buildVarMode(ruleContext.getContext().getSourceMainType(), this.fieldKey);
        this.vars.add(var);
    }

    /**
     * The variable of a field key of mainType: a SourceFieldVariable when its first key names a
     * property of the bill, otherwise an UnknowVariable.
     */
    public static IVariableMode buildVarMode(MainEntityType mainType, String fieldKey) {
        String[] keyItems = StringUtils.split(fieldKey, ".");
        // A key with no parts resolves to nothing and is reported through an UnknowVariable.
        if (keyItems.length == 0) {
            return new UnknowVariable(fieldKey, keyItems);
        }
        IDataEntityProperty property = mainType.findProperty(keyItems[0]);
        // Falls back to the raw property map when findProperty misses the first key.
        if (property == null && mainType.getProperties().containsKey(keyItems[0])) {
            property = mainType.getProperties().get(keyItems[0]);
        }
        // "id" in any case means the primary key, but only when no property of that name exists.
        if (property == null && "id".equalsIgnoreCase(keyItems[0])) {
            property = mainType.getPrimaryKey();
        }
        if (property == null) {
            return new UnknowVariable(fieldKey, keyItems);
        }
        // Only the first key is resolved here; the later keys are passed on unresolved in
        // keyItems.
        return new SourceFieldVariable(fieldKey, keyItems, property);
    }

    public SingleRuleContext getRuleContext() {
        return ruleContext;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    @Override
    public List<IVariableMode> getVars() {
        return vars;
    }

    @Override
    public Object getValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        return var.getValue(fldProperties, sourceRow);
    }

    @Override
    public Object getValue(Map<String, String> fldAlias, Row row) {
        return var.getValue(fldAlias, row);
    }

    @Override
    public String toString() {
        return fieldKey;
    }
}
