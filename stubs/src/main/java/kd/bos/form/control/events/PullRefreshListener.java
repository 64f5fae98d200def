// Stand-in for the host platform's interface: listens to pull-to-refresh on a mobile page.
package kd.bos.form.control.events;

public interface PullRefreshListener {
    void pullRefesh(PullRefreshEvent pullRefreshEvent);
}
