/*
 * Holds the outcome of working out a target bill's main org, built only through the three factory
 * methods. A failure never carries an org, and a success never carries a message or fail type.
 * empty() and success(null) both mean success with nothing to set.
 */
package kd.bos.service.botp.convert.org;

/**
 * 取主组织的结果：成功（带或不带组织）或失败（带失败信息与报告方式）
 */
public class MainOrgResult {

    /**
     * 失败信息的报告方式
     */
    public enum FailType {
        /**
         * 中断规则的信息
         */
        BREAK_REPORT,
        /**
         * 记在每个源数据行上的错误信息
         */
        NORMAL_REPORT
    }

    private final Long orgId;

    private final boolean fail;

    private final String failMessage;

    private final FailType failType;

    /**
     * Private so that callers cannot build a result that both fails and carries an org.
     */
    private MainOrgResult(Long orgId, boolean fail, String failMessage, FailType failType) {
        this.orgId = orgId;
        this.fail = fail;
        this.failMessage = failMessage;
        this.failType = failType;
    }

    /**
     * Success without an org: the main org is left as the model gives it.
     */
    public static MainOrgResult empty() {
        return new MainOrgResult(null, false, null, null);
    }

    public static MainOrgResult success(Long orgId) {
        return new MainOrgResult(orgId, false, null, null);
    }

    public static MainOrgResult fail(String failMessage, FailType failType) {
        return new MainOrgResult(null, true, failMessage, failType);
    }

    public Long getOrgId() {
        return orgId;
    }

    public boolean isFail() {
        return fail;
    }

    public String getFailMessage() {
        return failMessage;
    }

    public FailType getFailType() {
        return failType;
    }
}
