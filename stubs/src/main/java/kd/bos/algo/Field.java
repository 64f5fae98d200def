// Stand-in for the host platform's class: one column of a query result.
package kd.bos.algo;

public class Field {
    private final String name;
    private final String alias;
    private final DataType dataType;

    public Field(String name, String alias) {
        this(name, alias, new DataType(Object.class));
    }

    public Field(String name, String alias, DataType dataType) {
        this.name = name;
        this.alias = alias;
        this.dataType = dataType;
    }

    public DataType getDataType() {
        return dataType;
    }

    /** Every column of the stand-in database may hold null. */
    public boolean isNullable() {
        return true;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }
}
