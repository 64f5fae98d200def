package kd.bos.entity.botp.extcontrol;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * The parameters of an extension-control element: a list of keys (a control, a field or a
 * property of the rule), each with a caption and an on/off flag. The designer lists the keys of a
 * tab with their captions, and stores the chosen ones with the flag on.
 */
public class ExtControlParam implements Serializable {
    /**
     * A fixed id, so serialized params stay readable after changes to the class.
     */
    private static final long serialVersionUID = 3151570934471259874L;

    /**
     * Never null: the setter turns null into an empty list.
     */
    private List<Param> params = new ArrayList<>();

    /**
     * The live list, in the order the params were added.
     */
    @JsonProperty("Params")
    @CollectionPropertyAttribute(name = "Params", collectionItemPropertyType = Param.class)
    public List<Param> getParams() {
        return params;
    }

    public void setParams(List<Param> params) {
        // A non-null list is kept as given, not copied, so later changes by the caller show here
        // too.
        this.params = params == null ? new ArrayList<>() : params;
    }

    /**
     * Appends param and returns this, so calls can be chained.
     */
    public ExtControlParam addParam(Param param) {
        // Nothing is checked, so null or duplicate keys are appended as they are.
        params.add(param);
        return this;
    }

    /**
     * One key with its caption (desc) and flag (enable, off unless set).
     */
    public static class Param implements Serializable {
        private static final long serialVersionUID = -5239148602811393215L;

        private String key;
        private String desc;
        private boolean enable;

        public Param() {
        }

        /**
         * With this constructor enable stays false.
         */
        public Param(String key, String desc) {
            this.key = key;
            this.desc = desc;
        }

        /**
         * A null enable counts as off.
         */
        public Param(String key, Boolean enable) {
            this.key = key;
            // Boolean.TRUE.equals keeps a null from throwing on unboxing and turns it into false.
            this.enable = Boolean.TRUE.equals(enable);
        }

        @JsonProperty("Key")
        @SimplePropertyAttribute(name = "Key")
        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        @JsonProperty("Desc")
        @SimplePropertyAttribute(name = "Desc")
        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        @JsonProperty("Enable")
        @SimplePropertyAttribute(name = "Enable")
        public boolean isEnable() {
            return enable;
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }
    }
}
