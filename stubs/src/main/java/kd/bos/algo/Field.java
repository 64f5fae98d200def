// Stand-in for the host platform's class: one column of a query result.
package kd.bos.algo;

public class Field {
    private final String name;
    private final String alias;

    public Field(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }
}
