// Stand-in for the host platform's interface: the actions a page sends to its client (a name and
// its parameter), kept in the order they were added.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String actionName, Object param);

    /** Takes back the actions of the name not yet sent. */
    void removeAction(String actionName);
}
