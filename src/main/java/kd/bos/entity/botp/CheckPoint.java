package kd.bos.entity.botp;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A node of the tree under which rule check messages are grouped (a rule, a policy of it, a row of
 * a policy). fullPoint is the path from the root: the parent's fullPoint and this name joined by
 * ".", e.g. "标准转换规则.字段映射"; a root or a parent with a blank path gives just the name, and a
 * blank name gives the parent's path.
 */
public class CheckPoint implements Serializable {
    private static final long serialVersionUID = 4620183729164401552L;

    public static final String SEPARATOR = ".";

    /**
     * Kept by neither Java nor JSON serialization, so after deserializing only name and fullPoint
     * remain, and the path cannot be rebuilt from the parents.
     */
    @JsonIgnore
    private transient CheckPoint parent;

    private String name;

    /**
     * CheckResult.addErrorMessage reads this directly, so it must hold the finished path.
     */
    public String fullPoint;

    /**
     * For deserialization only; the path is then read back as it was written.
     */
    public CheckPoint() {
        this.name = "";
        this.fullPoint = "";
    }

    public CheckPoint(CheckPoint parent, String name) {
        this.parent = parent;
        this.name = name == null ? "" : name;
        // A parent whose fullPoint is null is treated like no parent.
        String parentPoint = parent == null || parent.fullPoint == null ? "" : parent.fullPoint;
        if (parentPoint.isEmpty()) {
            this.fullPoint = this.name;
        } else if (this.name.isEmpty()) {
            this.fullPoint = parentPoint;
        } else {
            // For example, parent "A.B" and name "C" give "A.B.C".
            this.fullPoint = parentPoint + SEPARATOR + this.name;
        }
    }

    @JsonIgnore
    public CheckPoint getParent() {
        return parent;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Changing the name leaves fullPoint, and the paths of existing children, unchanged.
        this.name = name;
    }

    public String getFullPoint() {
        return fullPoint;
    }

    public void setFullPoint(String fullPoint) {
        this.fullPoint = fullPoint;
    }

    @Override
    public String toString() {
        return fullPoint;
    }
}
