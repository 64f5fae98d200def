// Stand-in for the host platform's class: a button; click() is a user's click.
package kd.bos.form.control;

public class Button extends Control {
}
