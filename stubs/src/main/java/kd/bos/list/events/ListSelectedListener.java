// Stand-in for the host platform's interface: hears that the user finished picking rows of a list.
package kd.bos.list.events;

public interface ListSelectedListener {
    void endSelect(EndSelectEvent evt);
}
