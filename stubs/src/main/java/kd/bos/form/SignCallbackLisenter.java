// Stand-in for the host platform's interface: a page's plugin that hears of the client's signing.
package kd.bos.form;

public interface SignCallbackLisenter {
    void signCallback(SignCallbackEvent evt);
}
