// Stand-in for the host platform's class: a label; it keeps the text a plugin sets.
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
