/*
 * Loads one batch of source-bill rows for the current conversion rule and attaches them to the
 * source-row grouping. It queries the source entity with the select string and filter compiled by
 * the link entity map. On the first batch it also records, on that same map, the property for each
 * field key, which later mapping steps read. Each row is keyed by its SourceRowId, registered with
 * the push report and handed to the group root; multi-basedata numbers are then collected from the
 * same rows.
 */
package kd.bos.service.botp.convert.actions;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;
import kd.bos.service.botp.convert.group.SourceRowId;
import kd.bos.service.botp.convert.report.PushReport;

public class LoadSourceDataBatchAction extends AbstractConvertAction {
    private static final Log log = LogFactory.getLog(LoadSourceDataBatchAction.class);

    public LoadSourceDataBatchAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();

        LinkEntityMap linkEntityMap = ruleContext.getRuleCompiler().getLinkEntityMap();

        // The only filter is compiled from the link map together with the current source-row group
        // root, so the query is limited to rows tied to that group.
        QFilter[] qFilters = new QFilter[]{linkEntityMap.comileQFilter(ruleContext, getSourceRowsGroupRoot())};
        String selectSQLString = linkEntityMap.getSrcSelectString();
        String entityNumber = ruleContext.getContext().getInputArgs().getSourceEntityNumber();
        DynamicObjectCollection rows = null;
        ORM orm = ORM.create();
        // The DataSet is closed when the try block ends, so the rows are first copied into a plain
        // in-memory collection, and all later steps read only that collection.
        try (DataSet ds = orm.queryDataSet(this.getClass().getName(), entityNumber, selectSQLString, qFilters)) {
            rows = orm.toPlainDynamicObjectCollection(ds);
        }
        DynamicObjectType dType = rows.getDynamicObjectType();

        // 首次加载时，按字段别名建立源单字段属性字典
        if (linkEntityMap.getSrcFldPropertys().isEmpty()) {
            // Maps each field key to the property that its alias has in this batch's row type, and
            // stores it on the shared link map; the isEmpty check means a dictionary already on
            // the map is reused, not rebuilt.
            Map<String, DynamicProperty> fldPropertys = buildSourceRowPropsDictory(dType, linkEntityMap.getSrcFldAlias());
            linkEntityMap.setSrcFldPropertys(fldPropertys);
        }

        // HashMap keyed by SourceRowId: if two rows give an equal id, the later row replaces the
        // earlier one, so only one row per id reaches the group root.
        Map<SourceRowId, DynamicObject> sourceRowIds = new HashMap<>();
        for (DynamicObject sourceRow : rows) {
            SourceRowId sourceRowId = SourceRowId.create(linkEntityMap, sourceRow);
            sourceRowIds.put(sourceRowId, sourceRow);
            PushReport.setReportManager(context, resultManager, ruleContext, sourceRow);
        }
        // Runs only after every row of the batch is in the map, so the group root gets the whole
        // batch at once.
        getSourceRowsGroupRoot().fillSourceRow(sourceRowIds);

        // Uses the field dictionary that is now on the link map, whether it was built above or by
        // an earlier batch.
        ruleContext.getMulbasedataParaManager().collectMulbasedataNumberForLoadSource(linkEntityMap, linkEntityMap.getSrcFldPropertys(), rows);
    }

    /**
     * For each field-key to alias entry, looks up the row type's property by alias; the result is
     * sized to the number of aliases.
     */
    private Map<String, DynamicProperty> buildSourceRowPropsDictory(DynamicObjectType dType, Map<String, String> fldAlias) {
        Map<String, DynamicProperty> fldPropertys = new HashMap<>(fldAlias.size());
        for (Entry<String, String> fldAliasItem : fldAlias.entrySet()) {
            String fldKey = fldAliasItem.getKey();
            String alias = fldAliasItem.getValue();
            DynamicProperty property = dType.getProperty(alias);
            fldPropertys.put(fldKey, property);
        }
        return fldPropertys;
    }
}
