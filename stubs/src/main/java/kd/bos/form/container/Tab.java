// Stand-in for the host platform's class: a tab control; selectTab is a user's selection of a page.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** A user's selection of the page with the key. */
    public void selectTab(String tabKey) {
        request(() -> {
            currentTab = tabKey;
            TabSelectEvent e = new TabSelectEvent(this, tabKey);
            new ArrayList<>(listeners).forEach(listener -> listener.tabSelected(e));
        });
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        listeners.clear();
    }
}
