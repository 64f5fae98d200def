// Stand-in for the host platform's class: the padding of a control in a layout.
package kd.bos.metadata.form;

public class Padding {
    private String left;

    public void setLeft(String left) {
        this.left = left;
    }
}
