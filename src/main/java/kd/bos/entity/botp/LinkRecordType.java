package kd.bos.entity.botp;

/**
 * Whether a conversion records links from the target rows to their source rows (in the target's
 * link entry) or only copies the data.
 */
public enum LinkRecordType {
    /**
     * Link is the only value that keeps a way back from the target rows to their source rows.
     */
    Link,
    OnlyCopy
}
