// Stand-in for the host platform's interface: listens to a search box: the suggestions for the
// text typed so far, and the search when the text is entered.
package kd.bos.form.control.events;

import java.util.List;

public interface SearchEnterListener {
    List<String> getSearchList(SearchEnterEvent e);

    void search(SearchEnterEvent e);
}
