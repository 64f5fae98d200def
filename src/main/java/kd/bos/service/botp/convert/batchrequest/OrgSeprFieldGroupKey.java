package kd.bos.service.botp.convert.batchrequest;

import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.BasedataProp;

/**
 * 按组织隔离赋值请求的分组：目标字段与该行实际引用的基础资料类型。
 * Two keys are equal when both name the same field and the same basedata type (by number); the
 * source field is carried along and does not take part.
 */
public class OrgSeprFieldGroupKey {

    private final BasedataProp targetFieldProp;

    private final BasedataEntityType targetFieldRefType;

    /**
     * Not part of equals or hashCode, so it may change while the key sits in a map.
     */
    private IDataEntityProperty sourceFieldProp;

    public OrgSeprFieldGroupKey(BasedataProp targetFieldProp, BasedataEntityType targetFieldRefType) {
        this.targetFieldProp = targetFieldProp;
        this.targetFieldRefType = targetFieldRefType;
    }

    public BasedataProp getTargetFieldProp() {
        return targetFieldProp;
    }

    public BasedataEntityType getTargetFieldRefType() {
        return targetFieldRefType;
    }

    /**
     * The source field of a source-field map; null for other maps.
     */
    public IDataEntityProperty getSourceFieldProp() {
        return sourceFieldProp;
    }

    public void setSourceFieldProp(IDataEntityProperty sourceFieldProp) {
        this.sourceFieldProp = sourceFieldProp;
    }

    private String refTypeName() {
        // A missing type gives a null name, so two keys on the same field that both lack a type
        // are equal.
        return targetFieldRefType == null ? null : targetFieldRefType.getName();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OrgSeprFieldGroupKey)) {
            return false;
        }
        OrgSeprFieldGroupKey other = (OrgSeprFieldGroupKey) obj;
        // The field is compared by identity, so only the very same property object matches. The
        // type is compared by getName, so two type objects with one name fall into one group.
        return targetFieldProp == other.targetFieldProp && Objects.equals(refTypeName(), other.refTypeName());
    }

    @Override
    public int hashCode() {
        // Uses identityHashCode to agree with the == test in equals; keys that are equal always
        // hash alike.
        return Objects.hash(System.identityHashCode(targetFieldProp), refTypeName());
    }
}
