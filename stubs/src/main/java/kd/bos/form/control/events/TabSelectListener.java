// Stand-in for the host platform's interface: listens to the page selections of a tab control.
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent evt);
}
