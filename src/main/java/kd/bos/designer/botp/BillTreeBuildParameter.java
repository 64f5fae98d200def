package kd.bos.designer.botp;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;

/**
 * What a tree of a bill's fields (EntityParseHelper.buildBillTreeNodes) offers: the fields of the
 * selected entities (all when none is selected), not of the forbidden field types, only of the
 * matched type or only those that fit a target field when one is given; the keys only when asked,
 * and only fields that are stored unless asked otherwise.
 */
public class BillTreeBuildParameter {
    private final MainEntityType mainType;
    private Set<String> selectedEntity = new HashSet<>();
    private Set<Class<?>> forbidClassTypes = new HashSet<>();
    /**
     * Final and without a setter, so callers fill it in place through the getter.
     */
    private final Set<Class<?>> forbidRefPropFieldTypes = new HashSet<>();
    private Class<?> matchedClassType;
    private IDataEntityProperty matchedProperty;
    private boolean includePKField;
    private boolean onlyPhysicsField = true;

    public BillTreeBuildParameter(MainEntityType mainType) {
        this.mainType = mainType;
    }

    public BillTreeBuildParameter(MainEntityType mainType, Set<String> selectedEntity, Class<?> matchedClassType) {
        this(mainType);
        // The caller's set is copied, so later changes to it do not reach this object; null leaves
        // the selection empty.
        if (selectedEntity != null) {
            this.selectedEntity.addAll(selectedEntity);
        }
        this.matchedClassType = matchedClassType;
    }

    /** The fields offered fit the target field: of its type (or below it). */
    public BillTreeBuildParameter(MainEntityType mainType, Set<String> selectedEntity, IDataEntityProperty matchedProperty) {
        this(mainType);
        if (selectedEntity != null) {
            this.selectedEntity.addAll(selectedEntity);
        }
        this.matchedProperty = matchedProperty;
    }

    public MainEntityType getMainType() {
        return mainType;
    }

    public Set<String> getSelectedEntity() {
        return selectedEntity;
    }

    public Set<Class<?>> getForbidClassTypes() {
        return forbidClassTypes;
    }

    public void setForbidClassType(Set<Class<?>> forbidClassTypes) {
        // Null becomes an empty set so isMatched can loop without a check; any other set is kept
        // by reference.
        this.forbidClassTypes = forbidClassTypes == null ? new HashSet<>() : forbidClassTypes;
    }

    /** Field types left out of the tree, whose referenced fields are not offered either. */
    public Set<Class<?>> getForbidRefPropFieldTypes() {
        return forbidRefPropFieldTypes;
    }

    public void setMatchedClassType(Class<?> matchedClassType) {
        this.matchedClassType = matchedClassType;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }

    public void setOnlyPhysicsField(boolean onlyPhysicsField) {
        this.onlyPhysicsField = onlyPhysicsField;
    }

    public boolean isOnlyPhysicsField() {
        return onlyPhysicsField;
    }

    /** Whether the tree offers a field of the given type. */
    boolean isMatched(IDataEntityProperty field) {
        // The forbidden lists are checked first, so a forbidden field stays out even when it is of
        // the matched type.
        for (Class<?> forbidden : forbidClassTypes) {
            if (forbidden.isInstance(field)) {
                return false;
            }
        }
        for (Class<?> forbidden : forbidRefPropFieldTypes) {
            if (forbidden.isInstance(field)) {
                return false;
            }
        }
        // matchedClassType and matchedProperty can both be set, through a constructor and
        // setMatchedClassType; a field must then pass both.
        if (matchedClassType != null && !matchedClassType.isInstance(field)) {
            return false;
        }
        // Matching uses the target field's runtime class: a subclass of it passes, a superclass or
        // sibling type does not.
        return matchedProperty == null || matchedProperty.getClass().isInstance(field);
    }

    /**
     * Whether a field is not one a form shows: a row's sequence, a reference's id, a field of a
     * link entry, and the key unless the keys are asked for.
     */
    public boolean isFormDisVisitField(IDataEntityProperty prop) {
        IDataEntityType parent = prop.getParent();
        // Link-entry fields and reference ids are hidden even when keys are asked for.
        if (parent instanceof LinkEntryType || prop instanceof BasedataProp.RefIdProp) {
            return true;
        }
        // A field without a parent skips the key check and is judged by its name alone.
        if (parent != null && prop == parent.getPrimaryKey()) {
            return !includePKField;
        }
        // Only an entry's seq is hidden; a seq field on the head itself stays visible.
        return "seq".equals(prop.getName()) && !(parent instanceof MainEntityType);
    }
}
