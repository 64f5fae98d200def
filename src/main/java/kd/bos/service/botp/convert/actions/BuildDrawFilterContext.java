package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.List;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.botp.runtime.AbstractConvertServiceArgs;
import kd.bos.entity.botp.runtime.BeforeDrawArgs;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.SingleRuleResultManager;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

/**
 * What the source-list filters of a draw are built from: the rule, the open target bill (its data
 * and its rows by entity key, link rows included), the target's link set item of the rule's link
 * entity, and the source entry and sub-entry the rule links.
 */
public class BuildDrawFilterContext {

    private final SingleRuleContext ruleContext;

    private final SingleRuleResultManager ruleResultManager;

    private final DynamicObject targetDataEntity;

    private final ExtendedDataEntitySet targetExtDataSet;

    private final LinkSetItemElement linkSetItem;

    private EntryType sourceEntry;

    private SubEntryType sourceSubEntry;

    public BuildDrawFilterContext(SingleRuleContext ruleContext, SingleRuleResultManager ruleResultManager) {
        this.ruleContext = ruleContext;
        this.ruleResultManager = ruleResultManager;
        // Order matters: the data set is built from the loaded target bill, so loading comes
        // first.
        this.targetDataEntity = loadTargetDataEntity(ruleContext.getContext());
        this.targetExtDataSet = buildTargetExtDataSet(ruleContext.getContext().getTargetMainType(), targetDataEntity);
        this.linkSetItem = findLinkSetItem(ruleContext);
        initSourceEntry(ruleContext);
    }

    public ConvertContext getContext() {
        return ruleContext.getContext();
    }

    public SingleRuleContext getRuleContext() {
        return ruleContext;
    }

    public SingleRuleResultManager getRuleResultManager() {
        return ruleResultManager;
    }

    /**
     * The open target bill, or null when its page holds no data.
     */
    public DynamicObject getTargetDataEntity() {
        return targetDataEntity;
    }

    /**
     * The rows of the open target bill by entity key: the head under the bill's entity number, the
     * rows of each entry (and link entry) under its key. Empty without a target bill.
     */
    public ExtendedDataEntitySet getTargetExtDataSet() {
        return targetExtDataSet;
    }

    /**
     * The target's link set item whose parent is the rule's target link entity; an empty item when
     * the target has none, so its keys are blank.
     */
    public LinkSetItemElement getLinkSetItem() {
        return linkSetItem;
    }

    /**
     * The source entry the rule links, or null when it links the source head.
     */
    public EntryType getSourceEntry() {
        return sourceEntry;
    }

    /**
     * The source sub-entry the rule links, or null.
     */
    public SubEntryType getSourceSubEntry() {
        return sourceSubEntry;
    }

    private static DynamicObject loadTargetDataEntity(ConvertContext context) {
        AbstractConvertServiceArgs args = context.getInputArgs();
        if (args instanceof BeforeDrawArgs) {
            // Both draw argument kinds load the target bill's references through
            // BusinessDataReader. Any other kind of arguments has no open target bill here.
            return ((BeforeDrawArgs) args).getTargetDataEntity(
                    (List<Object> objs, IDataEntityType dt) -> BusinessDataReader.loadRefence(objs, dt));
        }
        if (args instanceof DrawArgs) {
            return ((DrawArgs) args).getTargetDataEntity(
                    (List<Object> objs, IDataEntityType dt) -> BusinessDataReader.loadRefence(objs, dt));
        }
        return null;
    }

    private static ExtendedDataEntitySet buildTargetExtDataSet(BillEntityType targetMainType, DynamicObject dataEntity) {
        ExtendedDataEntitySet extDataSet = new ExtendedDataEntitySet();
        if (dataEntity == null) {
            return extDataSet;
        }
        List<ExtendedDataEntity> heads = new ArrayList<>(1);
        // The set holds exactly one bill, so the head is data entity 0 at row 0.
        heads.add(new ExtendedDataEntity(dataEntity, 0, 0));
        extDataSet.AddExtendedDataEntities(targetMainType.getName(), heads);
        // -1 marks the head, so the rows of its entries get the two-index form.
        addRows(extDataSet, dataEntity, -1);
        return extDataSet;
    }

    /**
     * Adds the rows of every entry of a data entity, and of their entries in turn; parentRowIndex
     * is the row index of the data entity in its entry, -1 for the head.
     */
    private static void addRows(ExtendedDataEntitySet extDataSet, DynamicObject dataEntity, int parentRowIndex) {
        for (IDataEntityProperty property : dataEntity.getDataEntityType().getProperties()) {
            if (!(property instanceof DynamicCollectionProperty)) {
                continue;
            }
            Object value = property.getValue(dataEntity);
            // A collection property whose value is not a collection is passed over rather than
            // cast.
            if (!(value instanceof DynamicObjectCollection)) {
                continue;
            }
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            List<ExtendedDataEntity> extRows = new ArrayList<>(rows.size());
            for (int i = 0; i < rows.size(); i++) {
                // Rows of a head entry carry only their row index. Rows one level down also carry
                // the parent row index and the entry name; e.g. row 2 under entry row 1 gets (0,
                // 1, 2, name).
                extRows.add(parentRowIndex < 0 ? new ExtendedDataEntity(rows.get(i), 0, i)
                        : new ExtendedDataEntity(rows.get(i), 0, parentRowIndex, i, property.getName()));
                // Recursion runs before this entry's rows are added, so nested entries register
                // their rows first.
                addRows(extDataSet, rows.get(i), i);
            }
            extDataSet.AddExtendedDataEntities(property.getName(), extRows);
        }
    }

    private static LinkSetItemElement findLinkSetItem(SingleRuleContext ruleContext) {
        BillEntityType targetMainType = ruleContext.getContext().getTargetMainType();
        String targetLinkEntityKey = ruleContext.getRule().getLinkEntityPolicy().getTargetEntryKey();
        // A blank target entry key means the rule links the target head, whose entity key is the
        // bill's name.
        if (StringUtils.isBlank(targetLinkEntityKey)) {
            targetLinkEntityKey = targetMainType.getName();
        }
        LinkSetElement linkSet = ConvertMetaServiceHelper.loadLinkSet(targetMainType.getName());
        if (linkSet != null) {
            for (LinkSetItemElement item : linkSet.getItems()) {
                // Keys match case-insensitively, and the first matching item wins.
                if (targetLinkEntityKey.equalsIgnoreCase(item.getParentEntityKey())) {
                    return item;
                }
            }
        }
        // Returned instead of null, so callers read its keys without a null check.
        return new LinkSetItemElement();
    }

    private void initSourceEntry(SingleRuleContext ruleContext) {
        String sourceEntryKey = ruleContext.getRule().getLinkEntityPolicy().getSourceEntryKey();
        if (StringUtils.isBlank(sourceEntryKey)) {
            return;
        }
        // A key that the source bill type does not know leaves both the entry and the sub-entry
        // null, as when the head is linked.
        Object entity = ruleContext.getContext().getSourceMainType().getAllEntities().get(sourceEntryKey);
        // The source entry key may name a sub-entry directly. Its parent then becomes the source
        // entry, but only when that parent is an entry.
        if (entity instanceof SubEntryType) {
            sourceSubEntry = (SubEntryType) entity;
            EntityType parent = (EntityType) sourceSubEntry.getParent();
            if (parent instanceof EntryType) {
                sourceEntry = (EntryType) parent;
            }
        } else if (entity instanceof EntryType) {
            sourceEntry = (EntryType) entity;
            // The separate sub-entry key is read only when the entry key names an entry; a key
            // that names no sub-entry leaves the sub-entry null.
            String sourceSubEntryKey = ruleContext.getRule().getLinkEntityPolicy().getSourceSubEntryKey();
            if (StringUtils.isNotBlank(sourceSubEntryKey)) {
                Object subEntity = ruleContext.getContext().getSourceMainType().getAllEntities().get(sourceSubEntryKey);
                if (subEntity instanceof SubEntryType) {
                    sourceSubEntry = (SubEntryType) subEntity;
                }
            }
        }
    }
}
