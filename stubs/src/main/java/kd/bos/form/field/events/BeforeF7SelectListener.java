// Stand-in for the host platform's interface: listens to a basedata field's F7 (lookup) list
// before it is shown.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}
