// Stand-in for the host platform's class: a search box. getSearchList is the suggestions shown
// while the user types, search the user's entering of the text.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> listeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        listeners.add(listener);
    }

    /** The suggestions the listeners give for the text typed so far. */
    public List<String> getSearchList(String text) {
        List<String> suggestions = new ArrayList<>();
        request(() -> {
            for (SearchEnterListener listener : new ArrayList<>(listeners)) {
                List<String> list = listener.getSearchList(new SearchEnterEvent(this, text));
                if (list != null) {
                    suggestions.addAll(list);
                }
            }
        });
        return suggestions;
    }

    /** A user's entering of the text. */
    public void search(String text) {
        request(() -> {
            SearchEnterEvent e = new SearchEnterEvent(this, text);
            new ArrayList<>(listeners).forEach(listener -> listener.search(e));
        });
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        listeners.clear();
    }
}
