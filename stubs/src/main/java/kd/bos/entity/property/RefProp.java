// Stand-in for the host platform's class: a property of a referenced basedata type that a bill
// reads along with the reference.
package kd.bos.entity.property;

public class RefProp {
    private String name;

    public String getName() {
        return name;
    }
}
