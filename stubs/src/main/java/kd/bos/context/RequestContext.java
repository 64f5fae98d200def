// Stand-in for the host platform's class: the context of the current request (who is logged in,
// in which tenant, account and org), one per thread. A thread that has none gets a copy of the
// host's default context.
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext implements Cloneable {
    private static volatile RequestContext defaultContext = createDefault();
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String userId;
    private String userName;
    private String tenantId;
    private String tenantCode;
    private String accountId;
    private long orgId;
    private String client;
    private String loginIP;
    private String traceId;
    private String globalSessionId;
    private Lang lang = Lang.zh_CN;

    private static RequestContext createDefault() {
        RequestContext rc = new RequestContext();
        rc.userId = "1";
        rc.userName = "administrator";
        rc.tenantId = "kd_host";
        rc.tenantCode = "kd_host";
        rc.accountId = "1";
        rc.orgId = 1L;
        rc.client = "web";
        rc.loginIP = "127.0.0.1";
        rc.globalSessionId = UUID.randomUUID().toString().replace("-", "");
        return rc;
    }

    /** The context of the current thread. */
    public static RequestContext get() {
        RequestContext rc = CURRENT.get();
        if (rc == null) {
            rc = defaultContext.copy();
            rc.traceId = UUID.randomUUID().toString().replace("-", "");
            CURRENT.set(rc);
        }
        return rc;
    }

    public static void set(RequestContext rc) {
        CURRENT.set(rc);
    }

    /** Makes a copy of the given context the current thread's context (for work handed to another thread). */
    public static RequestContext copyAndSet(RequestContext rc) {
        RequestContext copy = rc.copy();
        CURRENT.set(copy);
        return copy;
    }

    public RequestContext copy() {
        try {
            return (RequestContext) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The id of the user's login session (the default context's login). */
    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public String getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return userId == null || userId.isEmpty() ? 0L : Long.parseLong(userId);
    }

    public String getUserName() {
        return userName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public String getAccountId() {
        return accountId;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getClient() {
        return client;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public Lang getLang() {
        return lang;
    }

    public String getTraceId() {
        return traceId;
    }
}
