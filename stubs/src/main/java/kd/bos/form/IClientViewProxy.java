// Stand-in for the host platform's interface: the actions a page sends to its client (a name and
// its parameter), kept in the order they were added; and a read of the client's local storage,
// which the client answers with a client callback of the key's name (param "actonResult": the
// value stored).
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String actionName, Object param);

    void getClientLocalStorage(String key);

    /** Takes back the actions of the name not yet sent. */
    void removeAction(String actionName);
}
