// Stand-in for the host platform's class: the root of a form's layout, holding its controls.
package kd.bos.form.container;

public class FormRoot extends Container {
}
