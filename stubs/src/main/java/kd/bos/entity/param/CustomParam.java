// Stand-in for the host platform's class: a request for custom parameters by key.
package kd.bos.entity.param;

import java.util.HashSet;
import java.util.Set;

public class CustomParam {
    private Set<String> searchKeySet;

    public CustomParam() {
        this(null);
    }

    public CustomParam(Set<String> searchKeySet) {
        this.searchKeySet = searchKeySet == null ? new HashSet<>() : searchKeySet;
    }

    public void setSearchKeySet(Set<String> searchKeySet) {
        this.searchKeySet = searchKeySet == null ? new HashSet<>() : searchKeySet;
    }

    public Set<String> getSearchKeySet() {
        return searchKeySet;
    }
}
