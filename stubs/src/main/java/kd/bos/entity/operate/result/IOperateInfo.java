// Stand-in for the host platform's interface: a message of an operation about one data entity.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public interface IOperateInfo {
    String getErrorCode();

    ErrorLevel getLevel();

    Object getPkValue();

    String getMessage();
}
