/*
 * Holds, for one link set item, the target entity that records sources, its link entry type and
 * collection property, the link table ids of the bill head and that entity, and the names of the
 * entities a write-back rule's targets must fall in. create() resolves all of this once from the
 * tracker context and returns null when the item does not fit the bill type, so callers must skip
 * a null result. The per-page row id sets and the split-page flag stay mutable and are filled
 * while a batch runs.
 */
package kd.bos.service.botp.track;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

/**
 * 一个关联主实体（关联配置项）的处理上下文：目标单关联实体、其关联子实体及其关联表
 */
public class LinkItemContext {

    private BFTrackerContext trackerContext;
    private BFTrackerOpContext trackerOpContext;
    private LinkSetItemElement linkSetItem;
    private EntityType entityType;
    private LinkEntryType linkEntryType;
    private IDataEntityProperty linkEntryProp;
    private Long mainTableId;
    private Long entityTableId;
    private Set<String> targetEntityKeys = new HashSet<>();
    private Set<Long> currPageEntryIds = new HashSet<>();
    private Set<Long> currPageEntryOids = new HashSet<>();
    /**
     * False until a caller sets it.
     */
    private boolean splitPage = false;

    private LinkItemContext() {
    }

    /**
     * Builds the context from the target sub main type (the type of the bills being processed),
     * so that sheets read the entity rows and link rows the operation loaded. Returns null when
     * that type lacks the link item's entity or its link entry.
     */
    public static LinkItemContext create(BFTrackerContext trackerContext, BFTrackerOpContext trackerOpContext,
            LinkSetItemElement linkSetItem) {
        // Falls back to the full target main type when no sub main type was built.
        BillEntityType subMainType = trackerContext.getTargetSubMainType() != null
                ? trackerContext.getTargetSubMainType() : trackerContext.getTargetMainType();
        EntityType entityType = subMainType.getAllEntities().get(linkSetItem.getParentEntityKey());
        EntityType linkType = subMainType.getAllEntities().get(linkSetItem.getLinkEntityKey());
        // Both the entity and a link entry of type LinkEntryType must exist; instanceof also
        // rejects a null link type.
        if (entityType == null || !(linkType instanceof LinkEntryType)) {
            return null;
        }
        // The link entry must also be a property of this entity, not just some entity elsewhere in
        // the bill.
        IDataEntityProperty linkEntryProp = entityType.getProperties().get(linkSetItem.getLinkEntityKey());
        if (linkEntryProp == null) {
            return null;
        }

        LinkItemContext context = new LinkItemContext();
        context.trackerContext = trackerContext;
        context.trackerOpContext = trackerOpContext;
        context.linkSetItem = linkSetItem;
        context.entityType = entityType;
        context.linkEntryType = (LinkEntryType) linkType;
        context.linkEntryProp = linkEntryProp;

        // Table ids come from the full target main type's name even when a sub main type was used;
        // the head table passes the bill number as both arguments.
        String entityNumber = trackerContext.getTargetMainType().getName();
        TableDefine mainTable = ConvertMetaServiceHelper.loadTableDefine(entityNumber, entityNumber);
        TableDefine entityTable = ConvertMetaServiceHelper.loadTableDefine(entityNumber, entityType.getName());
        context.mainTableId = mainTable.getTableId();
        context.entityTableId = entityTable.getTableId();

        // A rule item applies when its target fields sit on the link entry, on the linked entity
        // or on one of the entity's parents (up to the bill head).
        context.targetEntityKeys.add(linkType.getName());
        // Walks parent links upward until getParent() returns null, so for an entry under the bill
        // head the set ends as the link entry name, the entry name and the head name.
        IDataEntityType type = entityType;
        while (type != null) {
            context.targetEntityKeys.add(type.getName());
            type = type.getParent();
        }
        return context;
    }

    public BFTrackerContext getTrackerContext() {
        return trackerContext;
    }

    public BFTrackerOpContext getTrackerOpContext() {
        return trackerOpContext;
    }

    public LinkSetItemElement getLinkSetItem() {
        return linkSetItem;
    }

    /** 关联主实体（目标单中记录了来源的实体，通常是单据体） */
    public EntityType getEntityType() {
        return entityType;
    }

    /** 关联子实体 */
    public LinkEntryType getLinkEntryType() {
        return linkEntryType;
    }

    /** 关联主实体上关联子实体的集合属性 */
    public IDataEntityProperty getLinkEntryProp() {
        return linkEntryProp;
    }

    /** 目标单单据头的关联表id */
    public Long getMainTableId() {
        return mainTableId;
    }

    /** 关联主实体的关联表id */
    public Long getEntityTableId() {
        return entityTableId;
    }

    /** 反写项目标实体在这些实体中的，才属于本关联主实体 */
    public Set<String> getTargetEntityKeys() {
        return targetEntityKeys;
    }

    /** 本页（本批）目标单关联主实体的行id */
    public Set<Long> getCurrPageEntryIds() {
        return currPageEntryIds;
    }

    /** 本页（本批）目标单快照中关联主实体的行id */
    public Set<Long> getCurrPageEntryOids() {
        return currPageEntryOids;
    }

    /** 是否分页处理；分页时源单数据按页缓存 */
    public boolean isSplitPage() {
        return splitPage;
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }
}
