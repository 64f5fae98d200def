package kd.bos.entity.botp.plugin.args;

/**
 * Event args of beforeSaveTrans: the link and write-back results are about to be saved in the
 * operation's transaction. It carries no values.
 */
public class BeforeSaveTransEventArgs {
    /**
     * No fields: a plugin learns only that this step has been reached.
     */
    public BeforeSaveTransEventArgs() {
    }
}
