// Stand-in for the host platform's interface: tells whether a value counts as empty for a field.
package kd.bos.entity.validate;

public interface IValueComparator {
    /** True when the value is the field's empty value (null, blank, zero, an entity without key). */
    boolean compareValue(Object value);
}
