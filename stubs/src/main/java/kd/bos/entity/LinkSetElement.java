// Stand-in for the host platform's class: the link set of a bill type, its link entries, the
// write-back plugins and the plugins of the convert-rule designer registered on it, and the
// tables its links are tracked in.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.botp.CRPlugin;

public class LinkSetElement {
    private String name;
    private final List<LinkSetItemElement> items = new ArrayList<>();
    private final List<CRPlugin> plugIns = new ArrayList<>();
    private final List<CRPlugin> convRulePlugIns = new ArrayList<>();
    private String trackerTable;
    private String wbSnapTable;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<LinkSetItemElement> getItems() {
        return items;
    }

    public List<CRPlugin> getPlugIns() {
        return plugIns;
    }

    public List<CRPlugin> getConvRulePlugIns() {
        return convRulePlugIns;
    }

    public String getTrackerTable() {
        return trackerTable;
    }

    public void setTrackerTable(String trackerTable) {
        this.trackerTable = trackerTable;
    }

    public String getWbSnapTable() {
        return wbSnapTable;
    }

    public void setWbSnapTable(String wbSnapTable) {
        this.wbSnapTable = wbSnapTable;
    }
}
