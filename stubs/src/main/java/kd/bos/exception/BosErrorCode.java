// Stand-in for the host platform's class: the platform's error codes. fieldNotExist takes the
// entity and the field key as its two arguments; expressionParseFailed takes the failure text.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode fieldNotExist = new ErrorCode("bos.fieldNotExist", "[%1$s]中不存在字段[%2$s]");

    /** The metadata (a form or an entity type) with the number given as its argument is not there. */
    public static final ErrorCode metadataNotFound = new ErrorCode("bos.metadataNotFound", "%s");

    public static final ErrorCode expressionParseFailed = new ErrorCode("bos.expressionParseFailed", "%s");

    private BosErrorCode() {
    }
}
