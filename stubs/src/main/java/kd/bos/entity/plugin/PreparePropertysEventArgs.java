// Stand-in for the host platform's class: the event where a rule may name the fields an
// operation is to load.
package kd.bos.entity.plugin;

public class PreparePropertysEventArgs {
}
