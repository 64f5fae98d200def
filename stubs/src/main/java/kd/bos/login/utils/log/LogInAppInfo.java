// Stand-in for the host platform's class: an operation log entry with the sign-in details.
package kd.bos.login.utils.log;

import kd.bos.log.api.AppLogInfo;

public class LogInAppInfo extends AppLogInfo {
    private String clientName;
    private String accountId;
    private String tenantId;
    private String language;

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
