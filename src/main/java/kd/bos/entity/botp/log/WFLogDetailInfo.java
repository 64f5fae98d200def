package kd.bos.entity.botp.log;

/**
 * The detail of a write-back finish log, kept with the source bill and saved with it: a
 * write-back log (its parent) that has one was carried out.
 */
public class WFLogDetailInfo extends LogDetailInfo {
    private static final long serialVersionUID = 1L;

    /**
     * Null content is allowed; the log still marks its parent write-back as carried out.
     */
    private String content;

    /** What was written, as text of the log builder (may be null). */
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
