// Stand-in for the host platform's class: database transactions of the current thread over the
// stand-in host's one H2 database. required() joins the transaction open on the thread or begins
// one; requiresNew() begins its own (the open one waits until it ends); notSupported() runs the
// statements up to its close outside any transaction (each one commits at once). While a
// transaction is open on a thread, kd.bos.db.DB hands that thread the transaction's connection, so
// every SQL and ORM write of the thread joins it.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public final class TX {
    private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    /** Joins the transaction open on this thread, or begins a new one when there is none. */
    public static TXHandle required() {
        TXHandle top = STACK.get().peek();
        if (top != null && top.getRoot() != null) {
            return push(new TXHandle(TXHandle.Kind.JOINED, top.getRoot(), null));
        }
        return requiresNew();
    }

    /** Begins a transaction of its own; the one open on this thread (if any) waits until it ends. */
    public static TXHandle requiresNew() {
        try {
            Connection conn = DB.getConnectionOutsideTX();
            conn.setAutoCommit(false);
            return push(new TXHandle(TXHandle.Kind.ROOT, null, conn));
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Until the handle is closed, statements of this thread run outside any transaction. */
    public static TXHandle notSupported() {
        return push(new TXHandle(TXHandle.Kind.SUSPEND, null, null));
    }

    /**
     * The connection of the transaction the current thread's statements join, or null when they
     * run outside a transaction.
     */
    public static Connection currentConnection() {
        TXHandle top = STACK.get().peek();
        return top == null || top.getRoot() == null ? null : top.getRoot().getConnection();
    }

    private static TXHandle push(TXHandle handle) {
        STACK.get().push(handle);
        return handle;
    }

    static void pop(TXHandle handle) {
        Deque<TXHandle> stack = STACK.get();
        // a handle closed out of order takes the handles opened after it along
        if (stack.contains(handle)) {
            while (stack.peek() != handle) {
                stack.pop().closeQuietly();
            }
            stack.pop();
        }
    }
}
