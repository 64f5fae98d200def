package kd.bos.servicehelper.botp;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.WriteBackRuleElement;
import kd.bos.metadata.botp.WriteBackRuleMetadata;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * The write-back metadata of the module: the write-back rules a designer saved (entity
 * botp_writebackrule: one row per rule with its source, target, the rule as JSON and what the
 * designer keeps around it: its master rule, developer, app and dates), and the
 * versions the tracker ran them as (entity botp_writebackrulever: a version is a rule as it was
 * when run; the write-back snapshots name it, so a later run can undo what it wrote).
 */
public class WriteBackMetaServiceHelper {
    private static final String ENTITY_RULE = "botp_writebackrule";
    private static final String ENTITY_RULEVER = "botp_writebackrulever";
    private static final String ALGO_KEY = WriteBackMetaServiceHelper.class.getName();
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private WriteBackMetaServiceHelper() {
    }

    /**
     * Saves a rule as the designer saves it: a new rule is added, a rule with the same id replaced
     * (it keeps its place among the rules of its target bill). A rule without a create date gets
     * the current time.
     */
    public static synchronized void save(WriteBackRuleMetadata ruleMeta) {
        // The method is synchronized so the lookup of an existing row and the save below cannot
        // interleave with another save in this process. Without it, two saves of a new id would
        // both find no row and add two.
        WriteBackRuleElement rule = ruleMeta.getRuleElement();
        if (StringUtils.isBlank(rule.getId())) {
            throw new IllegalArgumentException("A write-back rule needs an id to be saved.");
        }
        if (ruleMeta.getCreateDate() == null) {
            ruleMeta.setCreateDate(new Date());
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(ENTITY_RULE);
        DynamicObject row = new DynamicObject(type);
        // When a row with this rule id exists, its primary key is set on the new object so the
        // save overwrites that row. This keeps the row id, and with it the rule's place in
        // loadWriteBackRules.
        Long pk = findRulePk(rule.getId());
        if (pk != null) {
            type.getPrimaryKey().setValue(row, pk);
        }
        row.set("ruleid", rule.getId());
        row.set("sourceentitynumber", rule.getSourceEntityNumber());
        row.set("targetentitynumber", rule.getTargetEntityNumber());
        // The rule is stored whole as JSON. Its source and target numbers are also kept as columns
        // so the loads can filter on them without parsing.
        row.set("data", SerializationUtils.toJsonString(rule));
        row.set("masterid", ruleMeta.getMasterId());
        row.set("devtype", ruleMeta.getDevType());
        row.set("isv", ruleMeta.getIsv());
        row.set("bizappid", ruleMeta.getBizappId());
        row.set("createdate", ruleMeta.getCreateDate());
        row.set("modifierid", ruleMeta.getModifierId());
        // A rule saved without a modify date takes its create date, so a first save has both dates
        // equal.
        row.set("modifydate", ruleMeta.getModifyDate() != null ? ruleMeta.getModifyDate() : ruleMeta.getCreateDate());
        ORM.create().save(new DynamicObject[] {row});
    }

    /** The saved rule with the given id as the designer saved it, or null. */
    public static WriteBackRuleMetadata loadMeta(String ruleId) {
        if (StringUtils.isBlank(ruleId)) {
            return null;
        }
        try (DataSet ds = ORM.create().queryDataSet(ALGO_KEY, ENTITY_RULE,
                "data, masterid, devtype, isv, bizappid, createdate, modifierid, modifydate",
                new QFilter[] {new QFilter("ruleid", "=", ruleId)})) {
            // Only the first matching row is read. save keeps one row per rule id.
            if (!ds.hasNext()) {
                return null;
            }
            Row row = ds.next();
            WriteBackRuleMetadata ruleMeta = new WriteBackRuleMetadata();
            ruleMeta.setRuleElement(SerializationUtils.fromJsonString(row.getString("data"), WriteBackRuleElement.class));
            ruleMeta.setMasterId(row.getString("masterid"));
            ruleMeta.setDevType(row.getString("devtype"));
            ruleMeta.setIsv(row.getString("isv"));
            ruleMeta.setBizappId(row.getString("bizappid"));
            ruleMeta.setCreateDate(row.getDate("createdate"));
            ruleMeta.setModifierId(row.getString("modifierid"));
            ruleMeta.setModifyDate(row.getDate("modifydate"));
            return ruleMeta;
        }
    }

    /**
     * The saved rules that write back from the given target bill to its source bills, in the
     * order they were first saved; never null. Each call returns rule objects of its own.
     */
    public static List<WriteBackRuleElement> loadWriteBackRules(String targetEntityNumber) {
        List<WriteBackRuleElement> rules = new ArrayList<>();
        if (StringUtils.isBlank(targetEntityNumber)) {
            return rules;
        }
        try (DataSet ds = ORM.create().queryDataSet(ALGO_KEY, ENTITY_RULE, "data",
                new QFilter[] {new QFilter("targetentitynumber", "=", targetEntityNumber)}, "id")) {
            for (Row row : ds) {
                rules.add(SerializationUtils.fromJsonString(row.getString("data"), WriteBackRuleElement.class));
            }
        }
        return rules;
    }

    /**
     * The version id of the rule as it is: the rule's latest version when that holds the same
     * rule, else a new version saved now.
     */
    public static synchronized Long saveWriteBackRuleVersion(WriteBackRuleElement rule) {
        // The method is synchronized so two runs of the same rule in this process do not both find
        // no match and add the same version twice.
        String json = SerializationUtils.toJsonString(rule);
        try (DataSet ds = ORM.create().queryDataSet(ALGO_KEY, ENTITY_RULEVER, "id, data",
                new QFilter[] {new QFilter("ruleid", "=", rule.getId())}, "id desc", 1)) {
            if (ds.hasNext()) {
                Row latest = ds.next();
                // Comparing parsed JSON means a different member order or changed cache marks
                // alone do not start a new version.
                if (sameJson(json, latest.getString("data"))) {
                    return latest.getLong("id");
                }
            }
        }
        DynamicObject ver = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY_RULEVER));
        ver.set("ruleid", rule.getId());
        ver.set("data", json);
        ver.set("createdate", new Date());
        Object[] pks = ORM.create().save(new DynamicObject[] {ver});
        // The save holds one row, so its first key is the new version's id.
        return (Long) pks[0];
    }

    /** The rule as the version with the given id holds it, or null when there is no such version. */
    public static WriteBackRuleElement loadWriteBackRuleVersion(Long verId) {
        if (verId == null) {
            return null;
        }
        try (DataSet ds = ORM.create().queryDataSet(ALGO_KEY, ENTITY_RULEVER, "data",
                new QFilter[] {new QFilter("id", "=", verId)})) {
            return ds.hasNext() ? SerializationUtils.fromJsonString(ds.next().getString("data"), WriteBackRuleElement.class)
                    : null;
        }
    }

    private static Long findRulePk(String ruleId) {
        try (DataSet ds = ORM.create().queryDataSet(ALGO_KEY, ENTITY_RULE, "id",
                new QFilter[] {new QFilter("ruleid", "=", ruleId)})) {
            // Returns null when no row holds this rule id.
            return ds.hasNext() ? ds.next().getLong("id") : null;
        }
    }

    /**
     * Whether two rules as JSON text are the same rule, whatever the order of their members; the
     * cache marks of a rule (cacheVersion, checkVersionTimeMillis) do not count.
     */
    private static boolean sameJson(String json1, String json2) {
        if (json1 == null || json2 == null) {
            // Two nulls are the same rule; a null and a text are not.
            return json1 == json2;
        }
        try {
            return withoutCacheMarks(MAPPER.readTree(json1)).equals(withoutCacheMarks(MAPPER.readTree(json2)));
        } catch (IOException e) {
            // Stored text that does not parse raises an error rather than counting as a different
            // rule.
            throw new UncheckedIOException(e);
        }
    }

    private static JsonNode withoutCacheMarks(JsonNode node) {
        // Only top-level members are removed, so cache marks in nested objects still count.
        if (node instanceof ObjectNode) {
            ((ObjectNode) node).remove("cacheVersion");
            ((ObjectNode) node).remove("checkVersionTimeMillis");
        }
        return node;
    }
}
