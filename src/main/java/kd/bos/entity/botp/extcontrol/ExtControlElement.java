/*
 * Describes one extension-control entry. Each entry is typed as a global or multi-row condition,
 * bound to a rule model code, and carries an ExtControlParam. The two static factories set the
 * type and the model and leave the id unset until getId first reads it. Property annotations
 * expose Id, Type, ModelType and ExtControlParam for JSON and entity serialization. Equality and
 * hashing use only type and model, so entries that differ only in id or parameters count as equal.
 */
package kd.bos.entity.botp.extcontrol;

import com.fasterxml.jackson.annotation.JsonProperty;

import dm.jdbc.util.IDGenerator;

import java.io.Serializable;
import java.util.Objects;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.entity.botp.helper.MultiLangEnumBridge;

public class ExtControlElement implements Serializable{

    /**
     * Resource project name passed with every description key so the translated text is looked up
     * in that project.
     */
    private static final String BOS_ENTITY_CORE = "bos-botp-core";
    private static final long serialVersionUID = -2736723024860797886L;

    /**
     * Each constant pairs the numeric code stored in the element's type field with a description
     * that is translated again on every getDesc call.
     */
    public static enum TypeEnum {

        /**
         * 全局条件
         */
        GLOBAL_CONDITION(1, new MultiLangEnumBridge("全局条件", "ExtControlElement_0", BOS_ENTITY_CORE)),

        /**
         * 复数行条件
         */
        MULTISELECT_CONDITION(2, new MultiLangEnumBridge("复数行条件", "ExtControlElement_1", BOS_ENTITY_CORE));

        private int type;
        private MultiLangEnumBridge bridge = null;

        TypeEnum(int type, MultiLangEnumBridge bridge) {
            this.type = type;
            this.bridge = bridge;
        }

        public int getType() {
            return type;
        }

        public String getDesc() {
            return this.bridge.loadKDString();
        }

    }

    /**
     * Zero means not yet assigned; getId replaces it with a generated id on first read.
     */
    private long id;
    private int type;
    private int modelType; // 模型类型
    /**
     * Starts non-null so a freshly created element can be filled in without a null check, although
     * the setter may still replace it with null.
     */
    private ExtControlParam extControlParam = new ExtControlParam(); // 扩展参数

    public static ExtControlElement createNewInstanceByGlobalCondition(int modelType) {
        ExtControlElement ec = new ExtControlElement();
        ec.type = TypeEnum.GLOBAL_CONDITION.type;
        ec.modelType = modelType;
        return ec;
    }

    public static ExtControlElement createNewInstanceByMultiSelect(int modelType) {
        ExtControlElement ec = new ExtControlElement();
        ec.type = TypeEnum.MULTISELECT_CONDITION.type;
        ec.modelType = modelType;
        return ec;
    }

    @JsonProperty("Id")
    @SimplePropertyAttribute(isPrimaryKey = true, name = "Id")
    public long getId() {
        // Assigns an id the first time it is read while zero, so reading the id changes the
        // element; after setId(0) the next read generates a new one.
        if (this.id == 0)
            this.id = IDGenerator.generate();
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @JsonProperty("Type")
    @SimplePropertyAttribute(name = "Type")
    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @JsonProperty("ModelType")
    @SimplePropertyAttribute(name = "ModelType")
    public int getModelType() {
        return this.modelType;
    }

    public void setModelType(int modelType) {
        this.modelType = modelType;
    }

    @JsonProperty("ExtControlParam")
    @ComplexPropertyAttribute(name = "ExtControlParam")
    public ExtControlParam getExtControlParam() {
        return extControlParam;
    }

    public void setExtControlParam(ExtControlParam extControlParam) {
        this.extControlParam = extControlParam;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ExtControlElement element = (ExtControlElement) o;
        // Id and parameters are ignored, so two elements with type 1 and model 4 are equal
        // whatever their ids, and a hash set keeps only one of them.
        return Objects.equals(type, element.type) && Objects.equals(modelType, element.modelType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, modelType);
    }
}
