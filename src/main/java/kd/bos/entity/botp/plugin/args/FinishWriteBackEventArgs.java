package kd.bos.entity.botp.plugin.args;

/**
 * Event args of finishWriteBack: the write-back is over and its locks are released. It carries no
 * values.
 */
public class FinishWriteBackEventArgs {
    /**
     * No fields: the event only marks that the write-back has ended.
     */
    public FinishWriteBackEventArgs() {
    }
}
