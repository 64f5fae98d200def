package kd.bos.service.botp.convert.compiler;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.getvaluemode.GetSourceFieldValue;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;
import kd.bos.service.botp.convert.mapping.IMappingField;

/**
 * 次要实体的赋值关系：目标单上不在关联主实体路径上的字段（或取自更深的源单分录的字段），
 * 以及它们的源数据行与关联主实体的关联关系。
 * <p>
 * The map's target fields lie on one target entity (getTargetEntity; head fields whose source
 * matches may join it) and read one source entity (compileSourceEntity). Its source rows are read
 * in a query of their own (getSrcSelectString, filtered by getAnchorJoinKey) and joined to the
 * target rows that already exist (the anchor, compileAnchorEntity):
 * <ul>
 * <li>the anchor target entity (getAnchorTargetEntityKey) is the target entity whose rows carry
 * the source rows this map's rows belong to: the target head, the link entry or sub-entry, or
 * the entry of another dependent map;</li>
 * <li>the anchor map (getAnchorEntityMap) is the map that loaded those source rows (the link
 * entity map, or that dependent map), so that its field properties read them;</li>
 * <li>the join key (getAnchorJoinKey, read by getAnchorJoinReader from the anchor's rows and from
 * this map's rows alike) is the deepest source key both share: the bill id "id", an entry id
 * "entryentity.id" or a sub-entry id;</li>
 * <li>isCreateTargetRows tells whether one target row of getTargetEntity is created under each
 * anchor row for each of this map's source rows (by getSrcRowIdReader), or whether the map only
 * fills rows that exist (the target head, the link entry or sub-entry). The rows of this map
 * that belong to a target row are put on its extended data entity under getJoinSourceEntityKeys,
 * where the field mapping reads them.</li>
 * </ul>
 */
public class DependEntityMap extends AbstractEntityMap {

    /**
     * Resource project under which the compile failure message is looked up.
     */
    private static final String BOS_MSERVICE_BOTP = "bos-mservice-botp";

    /**
     * 目标实体
     */
    private EntityType targetEntity;

    /**
     * Set by compileSourceEntity, so compileAnchorEntity compiles this map, or a parent map, only
     * when that has not happened yet.
     */
    private boolean sourceEntityCompiled = false;

    private boolean compileSuccess = true;

    private String compileFailMessage;

    /**
     * 锚点目标实体标识
     */
    private String anchorTargetEntityKey;

    /**
     * 加载了锚点行源数据的实体映射
     */
    private AbstractEntityMap anchorEntityMap;

    /**
     * 源数据与锚点源数据的关联字段
     */
    private String anchorJoinKey;

    private IGetValueMode anchorJoinReader;

    private boolean createTargetRows;

    public DependEntityMap(EntityType targetEntity) {
        this.targetEntity = targetEntity;
        // SubEntryType is tested first because a sub-entry is also an EntryType. For the head,
        // both target keys stay unset.
        if (targetEntity instanceof SubEntryType) {
            this.targetEntryKey = ((SubEntryType) targetEntity).getParent().getName();
            this.targetSubEntryKey = targetEntity.getName();
        } else if (targetEntity instanceof EntryType) {
            this.targetEntryKey = targetEntity.getName();
        }
    }

    /**
     * The target entity whose fields this map fills (the head for merged head fields).
     */
    public EntityType getTargetEntity() {
        return targetEntity;
    }

    /**
     * Works out the source entity from the mapped fields: the deepest entry or sub-entry they
     * read, which every other field must lie on the path to. Fields from two different entries
     * (or sub-entries) make the compile fail (isCompileSuccess false, with the message).
     */
    public void compileSourceEntity() {
        // Every run starts from success, so a map recompiled after more fields were added drops an
        // earlier failure.
        sourceEntityCompiled = true;
        compileSuccess = true;
        compileFailMessage = null;
        String entryKey = null;
        String subEntryKey = null;
        IMappingField entryField = null;
        IMappingField subEntryField = null;
        // Head fields have blank entry and sub-entry keys and never conflict. Keys compare
        // ignoring case, so "Entry" and "entry" count as one entry. The message names the last
        // field that read the first key and the field that differs.
        for (List<IMappingField> fields : targetFields.values()) {
            for (IMappingField field : fields) {
                if (StringUtils.isNotBlank(field.getSourceSubEntryKey())) {
                    if (subEntryKey != null && !subEntryKey.equalsIgnoreCase(field.getSourceSubEntryKey())) {
                        fail(subEntryField, field);
                        // On failure the source entry keys keep their previous values and no
                        // further fields are read.
                        return;
                    }
                    subEntryKey = field.getSourceSubEntryKey();
                    subEntryField = field;
                }
                if (StringUtils.isNotBlank(field.getSourceEntryKey())) {
                    if (entryKey != null && !entryKey.equalsIgnoreCase(field.getSourceEntryKey())) {
                        fail(entryField, field);
                        return;
                    }
                    entryKey = field.getSourceEntryKey();
                    entryField = field;
                }
            }
        }
        this.sourceEntryKey = entryKey;
        this.sourceSubEntryKey = subEntryKey;
        // The join keys are built again from the keys just set.
        this.sourceEntityKeys = null;
    }

    private void fail(IMappingField first, IMappingField second) {
        compileSuccess = false;
        compileFailMessage = String.format(ResManager.loadKDString(
                "字段[%1$s]与字段[%2$s]在同一目标实体上，但取自源单不同的单据体，系统无法同时从多个单据体交叉取值",
                "DependEntityMap_0", BOS_MSERVICE_BOTP), fieldName(first), fieldName(second));
    }

    private static String fieldName(IMappingField field) {
        // A missing field or property gives an empty name in the message. Otherwise the display
        // name is used, or the property name when the display name is blank.
        if (field == null || field.getTargetFieldProp() == null) {
            return "";
        }
        if (field.getTargetFieldProp().getDisplayName() != null
                && StringUtils.isNotBlank(field.getTargetFieldProp().getDisplayName().toString())) {
            return field.getTargetFieldProp().getDisplayName().toString();
        }
        return field.getTargetFieldProp().getName();
    }

    public boolean isCompileSuccess() {
        return compileSuccess;
    }

    public String getCompileFailMessage() {
        return compileFailMessage;
    }

    /**
     * Finds where the map's source rows join the target rows that exist (see the class comment)
     * and compiles the map's source query (select string, aliases, row id readers).
     */
    public void compileAnchorEntity(SingleRuleContext ruleContext, LinkEntityMap linkEntityMap,
            Map<String, DependEntityMap> dependEntityMaps) {
        // compileJoinKey below reads the source entry keys, so they must be compiled first.
        if (!sourceEntityCompiled) {
            compileSourceEntity();
        }
        String linkEntryKey = linkEntityMap.getTargetEntryKey();
        String linkSubEntryKey = linkEntityMap.getTargetSubEntryKey();
        String headKey = ruleContext.getContext().getTargetMainType().getName();

        // The link map is the anchor unless the target sub-entry's parent entry is filled by
        // another dependent map.
        anchorEntityMap = linkEntityMap;
        if (targetEntity instanceof SubEntryType) {
            String parentKey = targetEntity.getParent().getName();
            // The target sub-entry is the link sub-entry, so its rows already exist and are only
            // filled.
            if (targetEntity.getName().equalsIgnoreCase(linkSubEntryKey)) {
                anchorTargetEntityKey = targetEntity.getName();
                createTargetRows = false;
            } else if (parentKey.equalsIgnoreCase(linkEntryKey)) {
                anchorTargetEntityKey = parentKey;
                createTargetRows = true;
            } else {
                // The parent entry map needs its source keys before compileJoinKey compares
                // against them. Without such a map, the rows are anchored to the head and join by
                // bill id.
                DependEntityMap parentMap = findEntryMap(parentKey, dependEntityMaps);
                createTargetRows = true;
                if (parentMap == null) {
                    anchorTargetEntityKey = headKey;
                } else {
                    if (!parentMap.sourceEntityCompiled) {
                        parentMap.compileSourceEntity();
                    }
                    anchorTargetEntityKey = parentKey;
                    anchorEntityMap = parentMap;
                }
            }
        } else if (targetEntity instanceof EntryType) {
            // Any entry other than the link entry gets new rows under the head.
            if (targetEntity.getName().equalsIgnoreCase(linkEntryKey)) {
                anchorTargetEntityKey = targetEntity.getName();
                createTargetRows = false;
            } else {
                anchorTargetEntityKey = headKey;
                createTargetRows = true;
            }
        } else {
            anchorTargetEntityKey = headKey;
            createTargetRows = false;
        }

        // The join key depends on the anchor chosen above. The select string is built last, once
        // the anchor is fixed.
        anchorJoinKey = compileJoinKey(linkEntityMap, headKey);
        anchorJoinReader = new GetSourceFieldValue(ruleContext, anchorJoinKey);
        compileSelectString(ruleContext);
    }

    private static DependEntityMap findEntryMap(String entryKey, Map<String, DependEntityMap> dependEntityMaps) {
        for (DependEntityMap map : dependEntityMaps.values()) {
            EntityType entity = map.getTargetEntity();
            // Sub-entries are excluded because they are entry types too. With several matches, the
            // first in the map's iteration order wins.
            if (entity instanceof EntryType && !(entity instanceof SubEntryType)
                    && entity.getName().equalsIgnoreCase(entryKey)) {
                return map;
            }
        }
        return null;
    }

    /**
     * The deepest source key the anchor rows and this map's rows share, at most as deep as the
     * anchor's own level: a head anchor joins by bill id.
     */
    private String compileJoinKey(LinkEntityMap linkEntityMap, String headKey) {
        // A head anchor carries only bill-level source rows, so the bill id is the only shared
        // key.
        if (headKey.equalsIgnoreCase(anchorTargetEntityKey)) {
            return "id";
        }
        AbstractEntityMap anchor = anchorEntityMap;
        // Only the link map can anchor at sub-entry level, since a dependent parent map always
        // anchors at an entry. Example: if both read source sub-entry "sub", the rows join by its
        // id.
        boolean anchorIsSubEntry = anchor == linkEntityMap
                && anchorTargetEntityKey.equalsIgnoreCase(linkEntityMap.getTargetSubEntryKey());
        if (anchorIsSubEntry && StringUtils.isNotBlank(sourceSubEntryKey)
                && sourceSubEntryKey.equalsIgnoreCase(anchor.getSourceSubEntryKey())) {
            return getSourceSubEntryPKFullName();
        }
        if (StringUtils.isNotBlank(sourceEntryKey) && sourceEntryKey.equalsIgnoreCase(anchor.getSourceEntryKey())) {
            return getSourceEntryPKFullName();
        }
        // With no shared entry, each anchor row is joined to all of this map's rows from the same
        // bill.
        return "id";
    }

    /**
     * The target entity whose rows (their extended data entities) carry the source rows this
     * map's rows join to.
     */
    public String getAnchorTargetEntityKey() {
        return anchorTargetEntityKey;
    }

    /**
     * The map whose field properties read the anchor rows' source rows: the link entity map, or
     * the dependent map of the anchor entry.
     */
    public AbstractEntityMap getAnchorEntityMap() {
        return anchorEntityMap;
    }

    /**
     * The source field that joins this map's source rows to the anchor's: "id", an entry id such
     * as "entryentity.id", or a sub-entry id. Both maps select it under this name.
     */
    public String getAnchorJoinKey() {
        return anchorJoinKey;
    }

    /**
     * Reads the join key from a source row of either map, with that map's field properties.
     */
    public IGetValueMode getAnchorJoinReader() {
        return anchorJoinReader;
    }

    /**
     * True when rows of getTargetEntity are created (one per source row of this map under each
     * anchor row); false when the map fills rows that exist (the head, the link entry or
     * sub-entry).
     */
    public boolean isCreateTargetRows() {
        return createTargetRows;
    }

    /**
     * Reads the id of this map's source row at its own level: the sub-entry id, the entry id or
     * the bill id.
     */
    public IGetValueMode getSrcRowIdReader() {
        // The deepest level is tested first.
        if (StringUtils.isNotBlank(sourceSubEntryKey)) {
            return getSrcSubEntryIdReader();
        }
        if (StringUtils.isNotBlank(sourceEntryKey)) {
            return getSrcEntryIdReader();
        }
        return getSrcBillIdReader();
    }

    /**
     * Compiled once, by compileAnchorEntity; later calls keep the first result, as the aliases
     * are then taken.
     */
    @Override
    public void compileSelectString(SingleRuleContext ruleContext) {
        // A non-null select string means the map is already compiled. Returning here keeps the
        // aliases already handed out unchanged.
        if (srcSelectString != null) {
            return;
        }
        super.compileSelectString(ruleContext);
    }
}
