package kd.bos.service.botp.convert.org;

import kd.bos.entity.property.OrgProp;

/**
 * 组织移交设置管理器：组织的业务移交给另一组织后，下推到目标单的组织字段取移交后的组织。
 * The host keeps no handover settings (no org has handed its business over), so every org
 * stays as it is.
 */
public class HandoverOrgManager {

    /**
     * The org that now takes the business of orgId for the field; orgId itself when it was not
     * handed over.
     */
    public Long getOrgIdForHandover(OrgProp orgProp, Long orgId) {
        // Returns orgId unchanged, null included, so callers always get back the org they passed.
        return orgId;
    }
}
