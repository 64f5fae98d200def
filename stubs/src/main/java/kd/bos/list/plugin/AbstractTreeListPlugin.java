// Stand-in for the host platform's class: the base of the plugins of a tree list (a list with a
// tree of its groups beside it); the list's events are those of AbstractListPlugin.
package kd.bos.list.plugin;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
}
