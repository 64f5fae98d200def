package kd.bos.entity.botp;

import java.io.Serializable;

import kd.bos.dataentity.entity.DefaultValueAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * A plugin registered on a rule (or on a bill's link set): type 0 is a Java class created by its
 * class name, type 1 a script registered under that name. Enabled plugins run in seq order.
 */
public class CRPlugin implements Serializable {
    private static final long serialVersionUID = -8177390232475260614L;

    /**
     * setType accepts any int, but only these two values have a meaning.
     */
    public static final int TYPE_CLASS = 0;

    public static final int TYPE_SCRIPT = 1;

    private String className;

    /**
     * Defaults to a class plugin, so new CRPlugin(className) needs no setType call.
     */
    private int type = TYPE_CLASS;

    /**
     * Starts true, like its default-value attribute.
     */
    private boolean enabled = true;

    /**
     * Starts at 0; this class does not order plugins by it.
     */
    private int seq;

    private String displayName;

    private String description;

    public CRPlugin() {
    }

    public CRPlugin(String className) {
        this.className = className;
    }

    @SimplePropertyAttribute
    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * 0 for a class, 1 for a script.
     */
    @SimplePropertyAttribute
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @SimplePropertyAttribute
    @DefaultValueAttribute("true")
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @SimplePropertyAttribute
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    @SimplePropertyAttribute
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @SimplePropertyAttribute
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        // Returns null when no class name is set, unlike CRFormula.toString.
        return className;
    }
}
