package kd.bos.entity.botp.plugin.args;

/**
 * Event args of rollbackSave: the operation's transaction was rolled back, so the link and
 * write-back results were not kept. It carries no values.
 */
public class RollbackSaveEventArgs {
    /**
     * No fields: the event only marks that the rollback happened.
     */
    public RollbackSaveEventArgs() {
    }
}
