// Stand-in for the host platform's interface: listens to the clicks of a tree's nodes.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
}
