// Stand-in for the host platform's class: the event at the start of an operation's transaction.
package kd.bos.entity.plugin.args;

public class BeginOperationTransactionArgs {
}
