// Stand-in for the host platform's class: the operation keys an entity type uses for its standard
// operations (the host's types use the standard keys).
package kd.bos.entity.operate;

public class Operations {
    private final String delete = "delete";

    public String getDelete() {
        return delete;
    }
}
