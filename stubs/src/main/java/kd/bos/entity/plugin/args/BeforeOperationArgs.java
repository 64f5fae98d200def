// Stand-in for the host platform's class: the event before an operation's transaction, after its
// checks.
package kd.bos.entity.plugin.args;

public class BeforeOperationArgs {
}
