// Stand-in for the host platform's class: the base of a design's metadata as the metadata store
// keeps it (a rule's design, ...): its id and the business app it belongs to.
package kd.bos.metadata;

public abstract class DesignMeta {
    private String id;
    private String bizappId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBizappId() {
        return bizappId;
    }

    public void setBizappId(String bizappId) {
        this.bizappId = bizappId;
    }
}
