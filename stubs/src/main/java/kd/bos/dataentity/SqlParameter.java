// Stand-in for the host platform's class: one parameter of an SQL statement.
package kd.bos.dataentity;

public class SqlParameter {
    private final Object value;

    /**
     * Keeps only the value and drops name and dbType, which the platform's parameter keeps.
     */
    public SqlParameter(String name, int dbType, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
