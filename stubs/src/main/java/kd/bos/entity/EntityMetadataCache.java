// Stand-in for the host platform's class: serves the entity types and link sets that the host
// registered (the bill types a user would have designed). The stand-in host registers no plugin
// scripts, so none is found.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, LinkSetElement> LINK_SETS = new ConcurrentHashMap<>();
    private static final Map<String, String> PLUGIN_SCRIPTS = new ConcurrentHashMap<>();

    private static volatile int moduleDeployedAt = -1;
    private static boolean moduleDeploying;

    private EntityMetadataCache() {
    }

    /**
     * Deploys the module's own metadata once (MetadataDao.deployModuleMetadata), when a type is
     * first asked for, and again after the database was emptied, so that its tables are there.
     */
    private static void ensureModuleMetadata() {
        int resets = kd.bos.db.DB.getResetCount();
        if (moduleDeployedAt == resets) {
            return;
        }
        synchronized (EntityMetadataCache.class) {
            if (moduleDeployedAt == resets || moduleDeploying) {
                return;
            }
            moduleDeploying = true;
            try {
                kd.bos.metadata.dao.MetadataDao.deployModuleMetadata();
                moduleDeployedAt = resets;
            } finally {
                moduleDeploying = false;
            }
        }
    }

    /** Registers a designed type (and its link set, if it has one) under its number. */
    public static void register(MainEntityType type, LinkSetElement linkSet) {
        TYPES.put(type.getName(), type);
        // what requests cached about the types (e.g. blank bills) is stale now
        kd.bos.cache.ThreadCache.invalidateAll();
        if (linkSet != null) {
            LINK_SETS.put(type.getName(), linkSet);
        }
    }

    public static MainEntityType getDataEntityType(String number) {
        ensureModuleMetadata();
        return number == null ? null : TYPES.get(number);
    }

    /** The table id of a table of a bill (kept by the module's table registry). */
    public static kd.bos.entity.botp.runtime.TableDefine loadTableDefine(String entityNumber, String entityKey) {
        return kd.bos.servicehelper.botp.ConvertMetaServiceHelper.loadTableDefine(entityNumber, entityKey);
    }

    /** The table with the given id, or null. */
    public static kd.bos.entity.botp.runtime.TableDefine loadTableDefine(Long tableId) {
        return kd.bos.servicehelper.botp.ConvertMetaServiceHelper.loadTableDefine(tableId);
    }

    /** A head-only type of the registered type with the named properties (and its key). */
    public static MainEntityType getSubDataEntityType(String number, java.util.Collection<String> propertyNames) {
        MainEntityType type = getDataEntityType(number);
        return type == null ? null : type.getSubEntityType(propertyNames);
    }

    /** The operation keys of the type's standard operations. */
    public static kd.bos.entity.operate.Operations getDataEntityOperations(String number) {
        return getDataEntityType(number) == null ? null
                : new kd.bos.entity.operate.Operations(getOperateMetas(number).values());
    }

    /**
     * The network-control groups of the type's operations: by group id (an operation's
     * "netCtrlGroup"), the operations in it ({"operationKey": key}); null when none has one.
     */
    public static Map<String, java.util.List<Map<String, Object>>> getDataEntityNetCtrlOperate(String number) {
        Map<String, java.util.List<Map<String, Object>>> groups = new java.util.LinkedHashMap<>();
        for (Map<String, Object> meta : getOperateMetas(number).values()) {
            Object group = meta.get("netCtrlGroup");
            if (group != null) {
                groups.computeIfAbsent(group.toString(), g -> new java.util.ArrayList<>())
                        .add(java.util.Collections.singletonMap("operationKey", meta.get("key")));
            }
        }
        return groups.isEmpty() ? null : groups;
    }

    private static final Map<String, Map<String, Map<String, Object>>> OPERATIONS = new ConcurrentHashMap<>();

    /**
     * Registers the operations of a type: metadata maps with "key", "type" (save, submit,
     * unsubmit, audit, unaudit, delete, draft, valid, invalid, or another type that the settings'
     * "operationServices" name, such as the module's pushandsave), "name" (a map by language),
     * "parameter" (a map) and optionally "bizRules" (the business rules attached to the operation:
     * maps with "key", "name", "ruleType" and "parameter", a JSON text; see
     * kd.bos.entity.operate.bizrule.OpBizRule). A type without registered operations has the
     * standard ones: save, submit, unsubmit, audit, unaudit and delete for a bill, save and delete
     * otherwise.
     */
    public static void registerOperations(String number, java.util.List<Map<String, Object>> operateMetas) {
        Map<String, Map<String, Object>> ops = new java.util.LinkedHashMap<>();
        for (Map<String, Object> meta : operateMetas) {
            ops.put((String) meta.get("key"), meta);
        }
        OPERATIONS.put(number, ops);
    }

    private static Map<String, Map<String, Object>> getOperateMetas(String number) {
        Map<String, Map<String, Object>> ops = OPERATIONS.get(number);
        if (ops != null) {
            return ops;
        }
        ops = new java.util.LinkedHashMap<>();
        String[][] standard = getDataEntityType(number) instanceof BillEntityType
                ? new String[][] {{"save", "保存"}, {"submit", "提交"}, {"unsubmit", "撤销"}, {"audit", "审核"},
                        {"unaudit", "反审核"}, {"delete", "删除"}}
                : new String[][] {{"save", "保存"}, {"delete", "删除"}};
        for (String[] op : standard) {
            Map<String, Object> meta = new java.util.LinkedHashMap<>();
            meta.put("key", op[0]);
            meta.put("type", op[0]);
            meta.put("name", new java.util.LinkedHashMap<>(java.util.Collections.singletonMap("zh_CN", op[1])));
            meta.put("parameter", new java.util.LinkedHashMap<String, Object>());
            ops.put(op[0], meta);
        }
        return ops;
    }

    /** The metadata of the type's operation with the given key (see registerOperations), or null. */
    public static Map<String, Object> getDataEntityOperate(String number, String operationKey) {
        return getDataEntityType(number) == null ? null : getOperateMetas(number).get(operationKey);
    }

    /**
     * A copy of the registered type of its own (see MainEntityType.clone): the caller may change
     * it (aliases, routes) without touching the type the others use.
     */
    public static MainEntityType getDataEntityTypeNoCache(String number) {
        MainEntityType type = getDataEntityType(number);
        try {
            return type == null ? null : (MainEntityType) type.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static LinkSetElement getLinkSet(String number) {
        return number == null ? null : LINK_SETS.get(number);
    }

    public static String getPluginScripts(String name) {
        return PLUGIN_SCRIPTS.get(name);
    }
}
