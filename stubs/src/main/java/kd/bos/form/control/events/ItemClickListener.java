// Stand-in for the host platform's interface: listens to the item clicks of a toolbar; before an
// item's click, a listener may cancel it.
package kd.bos.form.control.events;

public interface ItemClickListener {
    default void beforeItemClick(BeforeItemClickEvent evt) {
    }

    void itemClick(ItemClickEvent evt);
}
