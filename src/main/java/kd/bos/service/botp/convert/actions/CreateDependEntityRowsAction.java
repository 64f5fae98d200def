package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.SubEntryType;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.compiler.AbstractEntityMap;
import kd.bos.service.botp.convert.compiler.DependEntityMap;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;
import kd.bos.service.business.datamodel.DrawDataModel;

/**
 * Hands the dependent source rows to the target rows. For each dependent map, the rows of its
 * anchor target entity (the head, a link entry row, or a row of another dependent entry) are
 * matched with the dependent rows that share their source join key. A map that fills rows that
 * exist puts its matched rows on the anchor row; a map of another target entry (or sub-entry)
 * creates one target row under the anchor row per dependent source row and puts that row's source
 * rows on it. The field mapping reads them under the map's join source entity keys.
 */
public class CreateDependEntityRowsAction extends AbstractConvertAction {

    /**
     * The link entity's source rows on a target row, as the link entity steps put them.
     */
    private static final String KEY_CONVERT_SOURCE = "ConvertSource";

    public CreateDependEntityRowsAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();
        ExtendedDataEntitySet targetExtSet = getTargetExtendedDataEntities();
        // With no target rows there is nothing to hand dependent rows to.
        if (targetExtSet == null) {
            return;
        }
        LinkEntityMap linkEntityMap = ruleContext.getRuleCompiler().getLinkEntityMap();
        // Order matters: a map anchored on another dependent map's entry needs that map's rows in
        // the set first. The order comes from sortDependEntityMaps.
        for (DependEntityMap entityMap : LoadDependEntityRowsAction.sortDependEntityMaps(ruleContext)) {
            createDependEntityRows(targetExtSet, linkEntityMap, entityMap);
        }
    }

    private void createDependEntityRows(ExtendedDataEntitySet targetExtSet, LinkEntityMap linkEntityMap,
            DependEntityMap entityMap) {
        String anchorKey = entityMap.getAnchorTargetEntityKey();
        // A map without an anchor entity hands out no rows.
        if (anchorKey == null) {
            return;
        }
        // Without its own anchor map, the link entity map is the anchor, and its source rows sit
        // under ConvertSource.
        AbstractEntityMap anchorEntityMap = entityMap.getAnchorEntityMap() == null ? linkEntityMap
                : entityMap.getAnchorEntityMap();
        String anchorSourceKey = anchorEntityMap == linkEntityMap ? KEY_CONVERT_SOURCE
                : anchorEntityMap.getJoinSourceEntityKeys();
        // One join reader reads both sides: the anchor's source rows and the dependent rows.
        IGetValueMode joinReader = entityMap.getAnchorJoinReader();

        // The dependent rows by join value, in load order.
        Map<String, List<DynamicObject>> rowsByJoinValue = new HashMap<>();
        Map<String, DynamicProperty> fldProperties = entityMap.getSrcFldPropertys();
        for (DynamicObject row : entityMap.getSourceRows()) {
            Object joinValue = joinReader.getValue(fldProperties, row);
            // Keys are the join value's text, so a null join value groups under "null" and matches
            // anchor rows whose join value is also null. A numeric 1 and the text "1" also match.
            rowsByJoinValue.computeIfAbsent(String.valueOf(joinValue), k -> new ArrayList<>()).add(row);
        }

        String headKey = context.getTargetMainType().getName();
        // The head key and the anchor key are compared case-insensitively.
        boolean anchorIsHead = headKey.equalsIgnoreCase(anchorKey);
        Map<Integer, ExtendedDataEntity> heads = new HashMap<>();
        for (ExtendedDataEntity head : targetExtSet.FindByEntityKey(headKey)) {
            // Heads are indexed by data entity index, so each anchor row finds its own bill.
            heads.put(head.getDataEntityIndex(), head);
        }
        // Head fields of the same source entity may be merged into the map, so a head also gets
        // the dependent rows of all its anchor rows.
        Map<Integer, Set<DynamicObject>> headDependRows = new LinkedHashMap<>();

        ExtendedDataEntity[] anchorRows = targetExtSet.FindByEntityKey(anchorKey);
        List<ExtendedDataEntity> newExtEntitys = new ArrayList<>();
        DrawDataModel modelProxy = getModelProxy();
        // Row creation on the model sits between beginInit and endInit. endInit runs in finally,
        // even when creating a row fails.
        if (entityMap.isCreateTargetRows()) {
            modelProxy.beginInit();
        }
        try {
            for (ExtendedDataEntity anchorRow : anchorRows) {
                List<DynamicObject> dependRows = matchDependRows(anchorRow, anchorSourceKey, anchorEntityMap,
                        joinReader, rowsByJoinValue);
                // Every anchor row gets the key, with an empty list when nothing matches, so the
                // field mapping always finds a list.
                anchorRow.setValue(entityMap.getJoinSourceEntityKeys(), dependRows);
                if (!anchorIsHead) {
                    // Rows are collected per bill index in a set, so a dependent row matched by
                    // two anchor rows of one bill reaches the head once; e.g. A,B and B,C give
                    // A,B,C.
                    headDependRows.computeIfAbsent(anchorRow.getDataEntityIndex(), k -> new LinkedHashSet<>())
                            .addAll(dependRows);
                }
                if (entityMap.isCreateTargetRows() && !dependRows.isEmpty()) {
                    // When no head has the anchor's index, createTargetRows makes no rows for that
                    // anchor.
                    createTargetRows(entityMap, anchorKey, anchorRow, heads.get(anchorRow.getDataEntityIndex()),
                            dependRows, modelProxy, newExtEntitys);
                }
            }
        } finally {
            if (entityMap.isCreateTargetRows()) {
                modelProxy.endInit();
            }
        }
        for (Map.Entry<Integer, Set<DynamicObject>> entry : headDependRows.entrySet()) {
            ExtendedDataEntity head = heads.get(entry.getKey());
            if (head != null) {
                head.setValue(entityMap.getJoinSourceEntityKeys(), new ArrayList<>(entry.getValue()));
            }
        }
        if (!newExtEntitys.isEmpty()) {
            // New rows join the set under the target entity's name only after every anchor is
            // done, so they are never anchors of this same map.
            targetExtSet.AddExtendedDataEntities(entityMap.getTargetEntity().getName(), newExtEntitys);
        }
    }

    /**
     * The dependent rows that share a join value with the source rows of the anchor row, each once,
     * in load order.
     */
    @SuppressWarnings("unchecked")
    private List<DynamicObject> matchDependRows(ExtendedDataEntity anchorRow, String anchorSourceKey,
            AbstractEntityMap anchorEntityMap, IGetValueMode joinReader, Map<String, List<DynamicObject>> rowsByJoinValue) {
        Object anchorSource = anchorRow.getValue(anchorSourceKey);
        Set<DynamicObject> matched = new LinkedHashSet<>();
        // An anchor row without a list of source rows matches nothing.
        if (anchorSource instanceof List) {
            // Join values are made distinct first, so several anchor source rows that share a
            // value add that value's rows once.
            Set<String> joinValues = new LinkedHashSet<>();
            Map<String, DynamicProperty> anchorProperties = anchorEntityMap.getSrcFldPropertys();
            for (DynamicObject anchorSourceRow : (List<DynamicObject>) anchorSource) {
                joinValues.add(String.valueOf(joinReader.getValue(anchorProperties, anchorSourceRow)));
            }
            for (String joinValue : joinValues) {
                List<DynamicObject> rows = rowsByJoinValue.get(joinValue);
                if (rows != null) {
                    matched.addAll(rows);
                }
            }
        }
        return new ArrayList<>(matched);
    }

    /**
     * Creates one row of the map's target entity under the anchor row per dependent source row (by
     * the map's row id), after the rows the anchor already has for a bill being drawn into, or
     * reusing them from the first for a new bill.
     */
    private void createTargetRows(DependEntityMap entityMap, String anchorKey, ExtendedDataEntity anchorRow,
            ExtendedDataEntity headRow, List<DynamicObject> dependRows, DrawDataModel modelProxy,
            List<ExtendedDataEntity> newExtEntitys) {
        if (headRow == null) {
            return;
        }
        // One target row per source row id; rows sharing an id (a deeper entity read along) go on
        // the same target row. A source bill without rows in the entry gives one row of nulls from
        // the outer join, which makes no target row.
        Map<String, List<DynamicObject>> rowsById = new LinkedHashMap<>();
        Map<String, DynamicProperty> fldProperties = entityMap.getSrcFldPropertys();
        IGetValueMode rowIdReader = entityMap.getSrcRowIdReader();
        for (DynamicObject dependRow : dependRows) {
            Object rowId = rowIdReader.getValue(fldProperties, dependRow);
            if (rowId == null || "0".equals(rowId.toString()) || rowId.toString().isEmpty()) {
                continue;
            }
            rowsById.computeIfAbsent(String.valueOf(rowId), k -> new ArrayList<>()).add(dependRow);
        }

        EntityType targetEntity = entityMap.getTargetEntity();
        String entryKey = targetEntity.getName();
        boolean isSubEntry = targetEntity instanceof SubEntryType;
        modelProxy.draw(headRow.getDataEntity());
        if (isSubEntry) {
            // The anchor is a row of the sub-entry's parent entry: make it the current row.
            modelProxy.setEntryCurrentRowIndex(anchorKey, anchorRow.getRowIndex());
        }
        // A missing flag counts as an existing bill, so its new rows are appended.
        boolean isNewBill = Boolean.TRUE.equals(headRow.getValue("isNewEntity"));
        int rowCount = modelProxy.getEntryRowCount(entryKey);
        int groupRowCount = rowsById.size();
        int rowIndex = 0;
        if (isNewBill) {
            // e.g. a new bill with 1 row and 3 ids creates 2 rows and fills rows 0 to 2; an
            // existing bill with 2 rows creates 3 rows and fills rows 2 to 4.
            if (groupRowCount > rowCount) {
                modelProxy.batchCreateNewEntryRow(entryKey, groupRowCount - rowCount);
            }
        } else {
            modelProxy.batchCreateNewEntryRow(entryKey, groupRowCount);
            rowIndex = rowCount;
        }
        for (List<DynamicObject> rows : rowsById.values()) {
            DynamicObject row = modelProxy.getEntryEntity(entryKey, rowIndex);
            row.getDataEntityState().setPushChanged(true);
            ExtendedDataEntity extEntity = isSubEntry
                    ? new ExtendedDataEntity(row, headRow.getDataEntityIndex(), anchorRow.getRowIndex(), rowIndex, "")
                    : new ExtendedDataEntity(row, headRow.getDataEntityIndex(), rowIndex);
            extEntity.setValue(entityMap.getJoinSourceEntityKeys(), rows);
            extEntity.setValue("isNewEntity", Boolean.TRUE);
            newExtEntitys.add(extEntity);
            rowIndex++;
        }
    }
}
