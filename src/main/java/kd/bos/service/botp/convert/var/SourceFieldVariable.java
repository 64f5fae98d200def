package kd.bos.service.botp.convert.var;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 引用源单字段的变量。
 * <p>
 * The variable names a source field by its key, optionally led by the keys of the entries that
 * hold it and followed by properties of the data it references: "qty", "entryentity.qty",
 * "material.number", "entryentity.material.number". The property given to the constructor is the
 * one the first key names; entry keys are followed down to the field itself.
 */
public class SourceFieldVariable implements IVariableMode {

    private final String var;

    private final String[] keys;

    /**
     * 源字段
     */
    private IDataEntityProperty sourceField;

    /**
     * 源字段之后引用的属性，如 material.number 中的 number
     */
    private final List<String> refProps = new ArrayList<>(2);

    /**
     * 从单据头开始的字段全名，如 entryentity.material.number
     */
    private String fullPropName;

    public SourceFieldVariable(String var, String[] keys, IDataEntityProperty property) {
        this.var = var;
        this.keys = keys;
        // The path is resolved here, so a key that names no field inside an entry fails at
        // construction with fieldNotExist.
        resolve(property);
    }

    private void resolve(IDataEntityProperty property) {
        IDataEntityProperty prop = property;
        // Key 0 names the given property itself, so the walk starts at the second key.
        int index = 1;
        // An entry key leads into the entry: "entryentity.qty" finds qty in entryentity.
        while (prop instanceof EntryProp && index < keys.length) {
            EntityType entity = (EntityType) ((EntryProp) prop).getItemType();
            IDataEntityProperty next = entity.getProperties().get(keys[index]);
            if (next == null) {
                throw new KDBizException(BosErrorCode.fieldNotExist, new Object[] {mainTypeName(prop), var});
            }
            prop = next;
            index++;
        }
        this.sourceField = prop;
        // Keys left after the walk stops at a non-entry property are read from the referenced
        // data: for "material.number" the field is material and refProps holds number.
        for (; index < keys.length; index++) {
            refProps.add(keys[index]);
        }
        this.fullPropName = buildFullPropName();
    }

    private static String mainTypeName(IDataEntityProperty prop) {
        IDataEntityType type = prop.getParent();
        // Climbs to a MainEntityType or the topmost type; the name is empty only when the property
        // has no parent.
        while (type != null && !(type instanceof MainEntityType) && type.getParent() != null) {
            type = type.getParent();
        }
        return type == null ? "" : type.getName();
    }

    /**
     * The entity keys from below the head down to the field, then the field and its referenced
     * properties: "entryentity.subentryentity.qty", "org.number".
     */
    private String buildFullPropName() {
        LinkedList<String> names = new LinkedList<>();
        names.add(sourceField.getName());
        IDataEntityType entity = sourceField.getParent();
        // The topmost type (the head) is never added, so a head field gets just its own name, such
        // as "qty".
        while (entity != null && entity.getParent() != null) {
            names.addFirst(entity.getName());
            entity = entity.getParent();
        }
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(name);
        }
        for (String refProp : refProps) {
            sb.append('.').append(refProp);
        }
        return sb.toString();
    }

    @Override
    public String getVar() {
        return var;
    }

    public String[] getKeys() {
        return keys;
    }

    /**
     * The field itself; its parent is the entity (head, entry or sub-entry) that holds it.
     */
    public IDataEntityProperty getSourceField() {
        return sourceField;
    }

    /**
     * The properties read from the referenced data after the field, empty for a plain field.
     */
    public List<String> getRefProps() {
        return refProps;
    }

    /**
     * The name to select the field by in a query of the source bill.
     */
    public String getFullPropName() {
        return fullPropName;
    }

    @Override
    public Object getValue(Map<String, DynamicProperty> fldProperties, DynamicObject row) {
        if (fldProperties == null || row == null) {
            return null;
        }
        // The lookup is by the variable as written, not by fullPropName, so the map must be keyed
        // the same way.
        DynamicProperty prop = fldProperties.get(var);
        if (prop == null) {
            return null;
        }
        return prop.getValue(row);
    }

    @Override
    public Object getValue(Map<String, String> fldAlias, Row row) {
        if (fldAlias == null || row == null) {
            return null;
        }
        String alias = fldAlias.get(var);
        if (alias == null) {
            return null;
        }
        // A row selected with fewer columns (the row-id query) yields null for the others.
        for (Field field : row.getRowMeta().getFields()) {
            // Aliases match ignoring case, but the value is then read by the alias from the map.
            if (alias.equalsIgnoreCase(field.getAlias())) {
                return row.get(alias);
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return var;
    }
}
