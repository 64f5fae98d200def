// Stand-in for the host platform's class: the grid of an entry of a form (see AbstractGrid).
package kd.bos.form.control;

public class EntryGrid extends AbstractGrid {
}
