// Stand-in for the host platform's class: the margins of a control in a layout.
package kd.bos.metadata.form;

public class Margin {
    private String left;
    private String right;
    private String bottom;

    public void setLeft(String left) {
        this.left = left;
    }

    public void setRight(String right) {
        this.right = right;
    }

    public void setBottom(String bottom) {
        this.bottom = bottom;
    }
}
