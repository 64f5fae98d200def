/*
 * Writes an org into an org field of a data entity, setting both the id and the org object loaded
 * from cache. For fields that are not the main org, the id is first mapped through the handover
 * manager. Main org fields keep the id as given.
 */
package kd.bos.service.botp.convert.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SetOrgManager {

    private HandoverOrgManager handoverOrgManager = new HandoverOrgManager();

    /**
     * 设置组织字段属性值，主要封装取移交组织设置的移交值逻辑
     */
    public void setOrgForDataEntity(OrgProp orgProp, DynamicObject dataEntity, Object orgId) {

        // orgId must be a Long or null, otherwise the cast throws ClassCastException.
        Long newOrgId = (Long)orgId;
        if(!(orgProp instanceof MainOrgProp)) { // 如果设置非主组织字段值，则取移交组织的值
            newOrgId = handoverOrgManager.getOrgIdForHandover(orgProp, (Long)orgId);
        }
        // 设置组织字段的ID值和数据包值
        orgProp.getRefIdProp().setValueFast(dataEntity, newOrgId);
        orgProp.setValueFast(dataEntity, BusinessDataServiceHelper
            .loadSingleFromCache(newOrgId, orgProp.getDynamicComplexPropertyType()));
    }
}
