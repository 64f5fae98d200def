// Stand-in for the host platform's class: the event at the end of an operation's transaction,
// before it commits.
package kd.bos.entity.plugin.args;

public class EndOperationTransactionArgs {
}
