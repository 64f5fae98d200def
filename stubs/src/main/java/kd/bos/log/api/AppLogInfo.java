// Stand-in for the host platform's class: one entry of the user operation log. The stand-in log
// keeps no entries, so the entry holds none of its values.
package kd.bos.log.api;

import java.util.Date;

public class AppLogInfo {
    public void setUserID(Long userID) {
    }

    public void setBizAppID(String bizAppID) {
    }

    public void setBizObjID(String bizObjID) {
    }

    public void setOrgID(Long orgID) {
    }

    public void setOpTime(Date opTime) {
    }

    public void setOpTime(long opTimeMillis) {
    }

    public void setClientType(String clientType) {
    }

    public void setClientIP(String clientIP) {
    }

    public void setOpName(String opName) {
    }

    public void setOpDescription(String opDescription) {
    }
}
