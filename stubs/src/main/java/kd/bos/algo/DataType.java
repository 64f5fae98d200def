// Stand-in for the host platform's class: the value type of a query result column.
package kd.bos.algo;

public class DataType {
    private final Class<?> javaType;

    public DataType(Class<?> javaType) {
        this.javaType = javaType;
    }

    public Class<?> getJavaType() {
        return javaType;
    }
}
