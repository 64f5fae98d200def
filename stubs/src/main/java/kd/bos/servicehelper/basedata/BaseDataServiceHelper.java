// Stand-in for the host platform's class: org control of basedata. A basedata type is under org
// control when its metadata names a control strategy; then an org uses the rows its org created
// (createorg), and every org of bos_org may create rows.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    private static final String ORG_ENTITY = "bos_org";
    private static final String CREATE_ORG = "createorg";

    private BaseDataServiceHelper() {
    }

    public static boolean checkBaseDataCtrl(String entityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        return type instanceof BasedataEntityType && ((BasedataEntityType) type).getCtrlStrategy() != null;
    }

    /** The orgs that may create rows of the type. */
    public static List<Long> getCreateOrgList(String entityNumber, String appId) {
        List<Long> orgIds = new ArrayList<>();
        if (EntityMetadataCache.getDataEntityType(ORG_ENTITY) == null) {
            return orgIds;
        }
        try (DataSet ds = ORM.create().queryDataSet("BaseDataServiceHelper.getCreateOrgList", ORG_ENTITY, "id", null)) {
            for (Row row : ds) {
                orgIds.add(row.getLong("id"));
            }
        }
        return orgIds;
    }

    /** The filter that limits the type's rows to those the org may use; null when every row may be used. */
    public static QFilter getBaseDataFilter(String entityNumber, long useOrgId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        if (!checkBaseDataCtrl(entityNumber) || type.findProperty(CREATE_ORG) == null) {
            return null;
        }
        return new QFilter(CREATE_ORG, "=", useOrgId);
    }

    /** The selected fields of the rows that match the filter and that the org may use. */
    public static DynamicObjectCollection queryBaseData(String entityNumber, long useOrgId, QFilter filter, String selectFields) {
        QFilter orgFilter = getBaseDataFilter(entityNumber, useOrgId);
        ORM orm = ORM.create();
        try (DataSet ds = orm.queryDataSet("BaseDataServiceHelper.queryBaseData", entityNumber, selectFields,
                new QFilter[] {filter, orgFilter})) {
            return orm.toPlainDynamicObjectCollection(ds);
        }
    }
}
