// Stand-in for the host platform's enum: how a sharding hint condition compares a field.
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    /** The field's value is one of the given values. */
    in_range
}
