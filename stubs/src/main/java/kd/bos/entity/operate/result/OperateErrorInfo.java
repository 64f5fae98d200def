// Stand-in for the host platform's class: an error of an operation on one data entity.
package kd.bos.entity.operate.result;

import java.util.Map;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo {
    private String errorCode;
    private ErrorLevel level;
    private Object pkValue;
    private String message;
    private String title;
    private Map<String, String> errorCustInfos;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue) {
        this.errorCode = errorCode;
        this.level = level;
        this.pkValue = pkValue;
    }

    @Override
    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public ErrorLevel getLevel() {
        return level;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    /** The title the message is shown under (e.g. the operation's name). */
    public void setTitle(String title) {
        this.title = title;
    }

    /** The caller's own details of the error, by name. */
    public void setErrorCustInfos(Map<String, String> errorCustInfos) {
        this.errorCustInfos = errorCustInfos;
    }
}
