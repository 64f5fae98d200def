// Stand-in for the host platform's interface: marks a view of the mobile client.
package kd.bos.form;

public interface IMobileView extends IFormView {
}
