// Stand-in for the host platform's class: the handle of a transaction scope opened by TX. Closing
// the scope that began a transaction commits it, or rolls it back when any scope of it was marked
// for rollback; closing a joined or suspending scope only ends that scope.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {
    enum Kind { ROOT, JOINED, SUSPEND }

    private final Kind kind;
    private final TXHandle root;
    private final Connection connection;
    private boolean rollbackOnly;
    private boolean closed;

    TXHandle(Kind kind, TXHandle root, Connection connection) {
        this.kind = kind;
        this.root = kind == Kind.ROOT ? this : root;
        this.connection = connection;
    }

    /** The scope that began the transaction this scope belongs to; null for a suspending scope. */
    TXHandle getRoot() {
        return root;
    }

    Connection getConnection() {
        return connection;
    }

    /** The transaction will be rolled back instead of committed when its scope is closed. */
    public void markRollback() {
        if (root != null) {
            root.rollbackOnly = true;
        }
    }

    public boolean isRollback() {
        return root != null && root.rollbackOnly;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.pop(this);
        if (kind == Kind.ROOT) {
            end();
        }
    }

    void closeQuietly() {
        if (!closed) {
            closed = true;
            if (kind == Kind.ROOT) {
                rollbackOnly = true;
                try {
                    end();
                } catch (RuntimeException e) {
                    // ended by an enclosing scope's close; its own outcome counts
                }
            }
        }
    }

    private void end() {
        try {
            if (rollbackOnly) {
                connection.rollback();
            } else {
                connection.commit();
            }
        } catch (SQLException e) {
            try {
                connection.rollback();
            } catch (SQLException ignored) {
                // the commit's failure is reported
            }
            throw new IllegalStateException("The transaction could not be committed: " + e.getMessage(), e);
        } finally {
            try {
                connection.close();
            } catch (SQLException ignored) {
                // nothing more to do with it
            }
        }
    }
}
