// Stand-in for the host platform's class: an operation log entry with the sign-in details.
package kd.bos.login.utils.log;

import kd.bos.log.api.AppLogInfo;

public class LogInAppInfo extends AppLogInfo {
    private String clientName;
    private String accountId;
    private String tenantId;
    private String language;

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
