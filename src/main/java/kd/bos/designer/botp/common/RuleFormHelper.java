package kd.bos.designer.botp.common;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * What the convert-rule designer's page designs rules between: the source and target bills its
 * opener named (parameters SourceBill and TargetBill), their types, and their bill types as combo
 * items.
 */
public class RuleFormHelper implements RuleFormConst {
    /**
     * The opener must pass the source and target bill numbers under these parameter names.
     * Otherwise both getters return null.
     */
    public static final String PARAM_SOURCE_BILL = "SourceBill";
    public static final String PARAM_TARGET_BILL = "TargetBill";
    private static final String BILLTYPE = "bos_billtype";

    private final AbstractFormPlugin plugin;

    public RuleFormHelper(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    public String getSourceEntityNumber() {
        return (String) plugin.getView().getFormShowParameter().getCustomParam(PARAM_SOURCE_BILL);
    }

    public String getTargetEntityNumber() {
        return (String) plugin.getView().getFormShowParameter().getCustomParam(PARAM_TARGET_BILL);
    }

    /** The source bill's type, or null when none is named or it is not registered. */
    public MainEntityType getSrcMainType() {
        return mainType(getSourceEntityNumber());
    }

    public MainEntityType getTgtMainType() {
        return mainType(getTargetEntityNumber());
    }

    private static MainEntityType mainType(String entityNumber) {
        // A blank number returns null without a metadata lookup, so callers must handle a null
        // type.
        return StringUtils.isBlank(entityNumber) ? null : EntityMetadataCache.getDataEntityType(entityNumber);
    }

    /** The source's bill types by id, after "All" (any bill type) and "Others" (those no row names). */
    public Map<String, ComboItem> buildSourceBillTypeItems() {
        // Insertion order is kept, so "All" and "Others" always come first and the bill types
        // follow in loaded order.
        Map<String, ComboItem> items = new LinkedHashMap<>();
        items.put("All", new ComboItem(new LocaleString(ResManager.loadKDString("所有类型", "RuleFormHelper_0", "bos-botp-formplugin")), "All"));
        items.put("Others", new ComboItem(new LocaleString(ResManager.loadKDString("其他类型", "RuleFormHelper_1", "bos-botp-formplugin")), "Others"));
        // Bill types are keyed by their id string. An id equal to "All" or "Others" would replace
        // that fixed item.
        items.putAll(billTypeItems(getSourceEntityNumber()));
        return items;
    }

    /** The target's bill types by id. */
    public Map<String, ComboItem> buildTargetBillTypeItems() {
        return billTypeItems(getTargetEntityNumber());
    }

    private static Map<String, ComboItem> billTypeItems(String entityNumber) {
        Map<String, ComboItem> items = new LinkedHashMap<>();
        // A blank entity number gives an empty map and no bill-type query.
        if (StringUtils.isBlank(entityNumber)) {
            return items;
        }
        // Only id and name are loaded, for the bill types whose billformid equals this entity
        // number.
        Map<Object, DynamicObject> billTypes = BusinessDataServiceHelper.loadFromCache(BILLTYPE, "id, name",
                new QFilter[] {new QFilter("billformid", "=", entityNumber)});
        for (DynamicObject billType : billTypes.values()) {
            // The primary key becomes both the map key and the combo value as a string. For
            // example, id 123 becomes "123".
            String id = String.valueOf(billType.getPkValue());
            items.put(id, new ComboItem(LocaleString.fromMap((LocaleString) billType.get("name")), id));
        }
        return items;
    }
}
