// Stand-in for the host platform's class: the event before an operation's checks, where a rule
// may add its validators.
package kd.bos.entity.plugin;

public class AddValidatorsEventArgs {
}
