// Stand-in for the host platform's class: one link of a bill type's link set, the entry whose
// rows are linked and the link entry under it that records their source rows.
package kd.bos.entity;

public class LinkSetItemElement {
    private String parentEntityKey;
    private String linkEntityKey;
    private String tableName;

    public String getParentEntityKey() {
        return parentEntityKey;
    }

    public void setParentEntityKey(String parentEntityKey) {
        this.parentEntityKey = parentEntityKey;
    }

    public String getLinkEntityKey() {
        return linkEntityKey;
    }

    public void setLinkEntityKey(String linkEntityKey) {
        this.linkEntityKey = linkEntityKey;
    }

    /** The table the link rows are stored in. */
    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
