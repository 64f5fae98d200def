package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertBill;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.ConvertPath;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.metadata.botp.ConvertRuleMetadata;
import kd.bos.metadata.botp.ConvertRuleTemplate;
import kd.bos.metadata.botp.DesignConvertRuleMeta;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * The conversion metadata of the module: the convert rules a designer saved (entity
 * botp_convertrulemeta, table t_botp_convertrule: one row per rule with its source, target and its design as JSON, see
 * DesignConvertRuleMeta: a rule that inherits or extends another keeps only its difference from
 * it, and is read whole), the conversion paths they make, the link sets of the bill types, and
 * the table ids (entity botp_tabledefine: each bill table, the head or an entry, gets an id once
 * and keeps it).
 */
public class ConvertMetaServiceHelper {
    static final String ENTITY_RULE = "botp_convertrulemeta";
    private static final String ENTITY_TABLEDEFINE = "botp_tabledefine";
    /**
     * Every dataset query in this class runs under the class name as its algo key.
     */
    private static final String ALGO_KEY = ConvertMetaServiceHelper.class.getName();

    private ConvertMetaServiceHelper() {
    }

    // ---------------------------------------------------------------- link sets and table ids

    /** The link set of a bill type (its link entries and write-back plugins), or null. */
    public static LinkSetElement loadLinkSet(String entityNumber) {
        return EntityMetadataCache.getLinkSet(entityNumber);
    }

    /**
     * The table id of a table of a bill: the entity key is the entry's key, or the entity number
     * itself for the head. A table asked for the first time gets a new id, kept from then on.
     */
    public static synchronized TableDefine loadTableDefine(String entityNumber, String entityKey) {
        // A blank number or key returns null, and no id is created. The method lock keeps two
        // callers in this process from both missing the row and inserting two ids for one table.
        if (StringUtils.isBlank(entityNumber) || StringUtils.isBlank(entityKey)) {
            return null;
        }
        QFilter filter = new QFilter("entitynumber", "=", entityNumber).and("entitykey", "=", entityKey);
        List<TableDefine> found = queryTableDefines(new QFilter[] {filter});
        if (!found.isEmpty()) {
            // The query is ordered by id, so if rows repeat, the lowest id is kept.
            return found.get(0);
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(ENTITY_TABLEDEFINE);
        DynamicObject row = new DynamicObject(type);
        row.set("entitynumber", entityNumber);
        row.set("entitykey", entityKey);
        // The single row's first returned key becomes the new table id.
        Object[] pks = ORM.create().save(new DynamicObject[] {row});
        return new TableDefine((Long) pks[0], entityNumber, entityKey);
    }

    /** The table with the given id, or null when no table has it. */
    public static TableDefine loadTableDefine(Long tableId) {
        if (tableId == null) {
            return null;
        }
        List<TableDefine> found = queryTableDefines(new QFilter[] {new QFilter("id", "=", tableId)});
        return found.isEmpty() ? null : found.get(0);
    }

    /** Every table id given out for the tables of a bill. */
    public static List<TableDefine> loadTableDefines(String entityNumber) {
        // A bill that has no ids gives an empty list, not null.
        return queryTableDefines(new QFilter[] {new QFilter("entitynumber", "=", entityNumber)});
    }

    private static List<TableDefine> queryTableDefines(QFilter[] filters) {
        List<TableDefine> defines = new ArrayList<>();
        // Ordering by id keeps the first match the same from call to call.
        try (DataSet ds = ORM.create().queryDataSet(ALGO_KEY, ENTITY_TABLEDEFINE, "id, entitynumber, entitykey", filters, "id")) {
            for (Row row : ds) {
                defines.add(new TableDefine(row.getLong("id"), row.getString("entitynumber"), row.getString("entitykey")));
            }
        }
        return defines;
    }

    // ---------------------------------------------------------------- convert rules

    /**
     * Saves a rule: a new rule is added, a rule with the same id replaced (it keeps its place
     * among the rules of its path). A rule without a create date gets the current time, one
     * without a business app its path's (its target bill's, see loadAllConvertPaths). A rule
     * whose parent is saved keeps only its difference from the parent, so a later change of the
     * parent is inherited; save a parent before the rules under it.
     */
    public static synchronized void save(ConvertRuleMetadata ruleMeta) {
        // The id is required because the row is found by ruleid, and a child rule finds its parent
        // through it.
        if (StringUtils.isBlank(ruleMeta.getId())) {
            throw new IllegalArgumentException("A convert rule needs an id to be saved.");
        }
        // The create date also serves as the modify date below when the rule has none.
        if (ruleMeta.getCreateDate() == null) {
            ruleMeta.setCreateDate(new Date());
        }
        // The app is taken from the target bill's form, the same app loadAllConvertPaths gives the
        // path.
        if (StringUtils.isBlank(ruleMeta.getBizappId())) {
            ruleMeta.setBizappId(MetadataDao.getAppIdByFormId(
                    MetadataDao.getIdByNumber(ruleMeta.getRuleElement().getTargetEntityNumber(), MetaCategory.Form)));
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(ENTITY_RULE);
        DynamicObject row = new DynamicObject(type);
        // Giving the row an existing pk makes the save overwrite that row. The rule keeps its pk,
        // and with it its place in the id order the loads use.
        Long pk = findRulePk(ruleMeta.getId());
        if (pk != null) {
            type.getPrimaryKey().setValue(row, pk);
        }
        row.set("ruleid", ruleMeta.getId());
        row.set("sourceentitynumber", ruleMeta.getRuleElement().getSourceEntityNumber());
        row.set("targetentitynumber", ruleMeta.getRuleElement().getTargetEntityNumber());
        // The parent is read whole, with its own parent applied, so the difference is taken
        // against the parent as it stands now. A parent that has not been saved yet gives null
        // here.
        ConvertRuleMetadata parent = StringUtils.isBlank(ruleMeta.getParentId()) ? null : loadMeta(ruleMeta.getParentId(), false);
        row.set("data", SerializationUtils.toJsonString(DesignConvertRuleMeta.create(ruleMeta, parent)));
        // The stored modify date is never null: it falls back to the create date set above.
        row.set("modifydate", ruleMeta.getModifyDate() != null ? ruleMeta.getModifyDate() : ruleMeta.getCreateDate());
        ORM.create().save(new DynamicObject[] {row});
    }

    /**
     * The saved rule with the given id, or null. Each call reads the rule store and returns a copy
     * of its own, so fromCache (whether a cached copy would do) changes nothing here.
     */
    public static ConvertRuleMetadata loadMeta(String ruleId, boolean fromCache) {
        if (StringUtils.isBlank(ruleId)) {
            return null;
        }
        // If several rows carry the id, the one with the lowest pk is returned.
        List<ConvertRuleMetadata> metas = queryRules(new QFilter[] {new QFilter("ruleid", "=", ruleId)});
        return metas.isEmpty() ? null : metas.get(0);
    }

    /** The saved rules from a source bill to a target bill, in the order they were first saved. */
    public static List<ConvertRuleMetadata> loadMetas(String sourceEntityNumber, String targetEntityNumber) {
        QFilter filter = new QFilter("sourceentitynumber", "=", sourceEntityNumber)
                .and("targetentitynumber", "=", targetEntityNumber);
        // The order comes from the pk order in queryRules, which a replaced rule keeps (see save).
        return queryRules(new QFilter[] {filter});
    }

    /**
     * Every conversion path that saved rules make, in the order of their first rule, with the
     * bills' names and the business apps of their forms (the path's own app is its target's).
     */
    public static List<ConvertPath> loadAllConvertPaths() {
        Map<String, ConvertPath> paths = new LinkedHashMap<>();
        // A null filter reads every rule. Ordering by id lets a path's first rule decide its
        // position.
        try (DataSet ds = ORM.create().queryDataSet(ALGO_KEY, ENTITY_RULE, "sourceentitynumber, targetentitynumber", null, "id")) {
            for (Row row : ds) {
                String source = row.getString("sourceentitynumber");
                String target = row.getString("targetentitynumber");
                // Name and app lookups run once per source->target pair, not once per rule.
                paths.computeIfAbsent(source + "->" + target, key -> {
                    ConvertPath path = new ConvertPath();
                    path.setSourceEntityNumber(source);
                    path.setSourceEntityName(entityName(source));
                    path.setSourceBizAppId(MetadataDao.getAppIdByFormId(MetadataDao.getIdByNumber(source, MetaCategory.Form)));
                    path.setTargetEntityNumber(target);
                    path.setTargetEntityName(entityName(target));
                    path.setTargetBizAppId(MetadataDao.getAppIdByFormId(MetadataDao.getIdByNumber(target, MetaCategory.Form)));
                    path.setBizAppId(path.getTargetBizAppId());
                    return path;
                });
            }
        }
        return new ArrayList<>(paths.values());
    }

    private static String entityName(String entityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        // A bill type that is not registered shows its number as its name.
        return type == null ? entityNumber : type.getDisplayName().toString();
    }

    /** The target bills that rules lead to from a source bill, in the order of their first rule. */
    public static List<String> loadTargetEntityNumbers(String sourceEntityNumber) {
        // Used as an ordered set: a target reached by several rules appears once, at its first
        // position.
        Map<String, Boolean> targets = new LinkedHashMap<>();
        try (DataSet ds = ORM.create().queryDataSet(ALGO_KEY, ENTITY_RULE, "targetentitynumber",
                new QFilter[] {new QFilter("sourceentitynumber", "=", sourceEntityNumber)}, "id")) {
            for (Row row : ds) {
                targets.put(row.getString("targetentitynumber"), Boolean.TRUE);
            }
        }
        return new ArrayList<>(targets.keySet());
    }

    /**
     * The bills that enabled saved rules lead to from the bill (a push) or come from to it (a
     * draw), each once, in the order of their first rule; their rules are left for the caller to
     * pick. A bill type no longer registered is left out.
     */
    public static List<ConvertBill> loadConvertBills(String entityNumber, ConvertOpType opType) {
        // Every op type other than Draw is treated as a push.
        boolean draw = opType == ConvertOpType.Draw;
        Map<String, ConvertBill> bills = new LinkedHashMap<>();
        for (ConvertRuleMetadata meta : queryRules(
                new QFilter[] {new QFilter(draw ? "targetentitynumber" : "sourceentitynumber", "=", entityNumber)})) {
            ConvertRuleElement rule = meta.getRuleElement();
            // For a draw the other bill is the rule's source; for a push it is the target.
            String other = draw ? rule.getSourceEntityNumber() : rule.getTargetEntityNumber();
            MainEntityType type = EntityMetadataCache.getDataEntityType(other);
            // A bill is added by its first rule that passes isNormual and has a registered type. A
            // failing earlier rule does not keep the bill out.
            if (rule.isNormual() && type != null && !bills.containsKey(other)) {
                ConvertBill bill = new ConvertBill();
                bill.setEntityNumber(other);
                bill.setEntityName(type.getDisplayName().toString());
                bills.put(other, bill);
            }
        }
        return new ArrayList<>(bills.values());
    }

    /** Deletes the rules with the given ids. */
    public static synchronized void delete(String[] ruleIds) {
        // Null or empty ids return without issuing a delete.
        if (ruleIds == null || ruleIds.length == 0) {
            return;
        }
        ORM.create().delete(ENTITY_RULE, new QFilter[] {new QFilter("ruleid", "in", ruleIds)});
    }

    /**
     * Deletes every rule of a conversion path. The result holds "success" and "message" (the
     * number of rules deleted, or why nothing was).
     */
    public static synchronized Map<String, Object> delete(String sourceEntityNumber, String targetEntityNumber) {
        Map<String, Object> result = new HashMap<>(2);
        if (StringUtils.isBlank(sourceEntityNumber) || StringUtils.isBlank(targetEntityNumber)) {
            result.put("success", Boolean.FALSE);
            result.put("message", "The source and the target bill of the path are needed.");
            return result;
        }
        QFilter filter = new QFilter("sourceentitynumber", "=", sourceEntityNumber)
                .and("targetentitynumber", "=", targetEntityNumber);
        // Zero rows deleted is still reported as success, with the count in the message.
        int count = ORM.create().delete(ENTITY_RULE, new QFilter[] {filter});
        result.put("success", Boolean.TRUE);
        result.put("message", String.format("已删除 %d 条转换规则。", count));
        return result;
    }

    /** Stores the given rule's default-rule flag on its saved copy; an unsaved rule is left alone. */
    public static synchronized void saveDefaultStatus(ConvertRuleMetadata ruleMeta) {
        // Only the flag is taken from the given rule; any other unsaved edits on it are not
        // stored.
        ConvertRuleMetadata saved = loadMeta(ruleMeta.getId(), false);
        if (saved == null) {
            return;
        }
        saved.getRuleElement().setDefRule(ruleMeta.getRuleElement().isDefRule());
        // Saving again recomputes the difference against the parent and keeps the row's pk.
        save(saved);
    }

    private static Long findRulePk(String ruleId) {
        try (DataSet ds = ORM.create().queryDataSet(ALGO_KEY, ENTITY_RULE, "id",
                new QFilter[] {new QFilter("ruleid", "=", ruleId)})) {
            // Only the first row is used. No rule gives null, so save inserts.
            return ds.hasNext() ? ds.next().getLong("id") : null;
        }
    }

    private static List<ConvertRuleMetadata> queryRules(QFilter[] filters) {
        List<ConvertRuleMetadata> metas = new ArrayList<>();
        List<String> designs = new ArrayList<>();
        // The designs are all collected and this dataset closed before parsing, so the parent
        // queries readRule runs never happen while it is open.
        try (DataSet ds = ORM.create().queryDataSet(ALGO_KEY, ENTITY_RULE, "data", filters, "id")) {
            for (Row row : ds) {
                designs.add(row.getString("data"));
            }
        }
        for (String design : designs) {
            // Each rule starts a fresh parent chain.
            metas.add(readRule(SerializationUtils.fromJsonString(design, DesignConvertRuleMeta.class), new ArrayList<>()));
        }
        return metas;
    }

    /** The whole rule of a saved design: its parent's (read the same way) with its difference. */
    private static ConvertRuleMetadata readRule(DesignConvertRuleMeta design, List<String> below) {
        ConvertRuleMetadata parent = null;
        // The chain holds the ids from the rule up. A parent already on it is not read again, so a
        // cycle of parents ends instead of recursing without end.
        below.add(design.getId());
        if (StringUtils.isNotBlank(design.getParentId()) && !below.contains(design.getParentId())) {
            List<String> data = new ArrayList<>();
            try (DataSet ds = ORM.create().queryDataSet(ALGO_KEY, ENTITY_RULE, "data",
                    new QFilter[] {new QFilter("ruleid", "=", design.getParentId())})) {
                for (Row row : ds) {
                    data.add(row.getString("data"));
                }
            }
            // A parent id with no saved row leaves parent null, and the rule is read from its own
            // design alone.
            if (!data.isEmpty()) {
                parent = readRule(SerializationUtils.fromJsonString(data.get(0), DesignConvertRuleMeta.class), below);
            }
        }
        // The parent goes in first; the design's own fields are applied on top of it.
        ConvertRuleMetadata rule = new ConvertRuleTemplate().getMetadata(design.getDataXml(), parent);
        rule.convertFromDesignMeta(design);
        return rule;
    }
}
