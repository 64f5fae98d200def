package kd.bos.metadata.botp;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * The saved versions of convert rules (entity botp_convertrulever): each version is a snapshot of
 * a rule's metadata as JSON under a version id of its own. The designer saves one each time it
 * saves the rules of a path; the conversion history names the version it ran with.
 */
public class ConvertRuleVer {
    private static final String ENTITY_RULEVER = "botp_convertrulever";

    private ConvertRuleVer() {
    }

    /** The id of the rule's latest saved version, or 0 when none was saved. */
    public static long getLatestVerId(String ruleId) {
        // A blank id answers 0 without a query.
        if (StringUtils.isBlank(ruleId)) {
            return 0L;
        }
        // The highest id counts as the latest.
        try (DataSet ds = ORM.create().queryDataSet(ConvertRuleVer.class.getName(), ENTITY_RULEVER, "id",
                new QFilter[] {new QFilter("ruleid", "=", ruleId)}, "id desc", 1)) {
            return ds.hasNext() ? ds.next().getLong("id") : 0L;
        }
    }

    /** Saves a version of each rule (null entries are skipped); returns the new version ids by rule id. */
    public static synchronized Map<String, Long> saveAsVer(List<ConvertRuleMetadata> ruleMetas) {
        Map<String, Long> verIds = new LinkedHashMap<>();
        if (ruleMetas == null) {
            return verIds;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(ENTITY_RULEVER);
        // All versions saved in one call get the same create date.
        Date now = new Date();
        for (ConvertRuleMetadata ruleMeta : ruleMetas) {
            if (ruleMeta == null || StringUtils.isBlank(ruleMeta.getId())) {
                continue;
            }
            DynamicObject ver = new DynamicObject(type);
            ver.set("ruleid", ruleMeta.getId());
            ver.set("data", SerializationUtils.toJsonString(ruleMeta));
            ver.set("createdate", now);
            // Each version is saved on its own, so when a save throws, the versions before it stay
            // saved.
            Object[] pks = ORM.create().save(new DynamicObject[] {ver});
            // A rule id listed twice gets two versions; the map keeps the later one's id.
            verIds.put(ruleMeta.getId(), (Long) pks[0]);
        }
        return verIds;
    }
}
