package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.compiler.AbstractEntityMap;
import kd.bos.service.botp.convert.compiler.DependEntityMap;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;

/**
 * Loads the source rows of each dependent entity map: the rows of its source entity that join the
 * loaded rows of its anchor (the link entity's rows, or those of the dependent map it hangs on), by
 * the map's join key. The rows and their field properties are kept on the map; the step that
 * creates the dependent rows puts them on the target rows.
 */
public class LoadDependEntityRowsAction extends AbstractConvertAction {

    public LoadDependEntityRowsAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();
        for (DependEntityMap entityMap : sortDependEntityMaps(ruleContext)) {
            loadDependEntityRows(entityMap);
        }
    }

    /**
     * The dependent maps, those anchored on the link entity first, so a map anchored on another
     * dependent map finds that map's rows loaded (and, when the rows are created, the rows that
     * map creates).
     */
    static List<DependEntityMap> sortDependEntityMaps(SingleRuleContext ruleContext) {
        LinkEntityMap linkEntityMap = ruleContext.getRuleCompiler().getLinkEntityMap();
        List<DependEntityMap> first = new ArrayList<>();
        List<DependEntityMap> then = new ArrayList<>();
        for (DependEntityMap entityMap : ruleContext.getRuleCompiler().getDependEntityMaps().values()) {
            // A map with no anchor counts as anchored on the link entity. getAnchorSourceRows and
            // loadDependEntityRows follow the same rule.
            if (entityMap.getAnchorEntityMap() == null || entityMap.getAnchorEntityMap() == linkEntityMap) {
                first.add(entityMap);
            } else {
                then.add(entityMap);
            }
        }
        // Only two levels are ordered. Within each level the maps keep the iteration order of
        // getDependEntityMaps().values().
        first.addAll(then);
        return first;
    }

    /**
     * The loaded source rows of the map a dependent map is anchored on.
     */
    protected List<DynamicObject> getAnchorSourceRows(DependEntityMap entityMap) {
        AbstractEntityMap anchorEntityMap = entityMap.getAnchorEntityMap();
        if (anchorEntityMap == null) {
            anchorEntityMap = ruleContext.getRuleCompiler().getLinkEntityMap();
        }
        return anchorEntityMap.getSourceRows();
    }

    private void loadDependEntityRows(DependEntityMap entityMap) {
        // The anchor's field properties are read from here. The anchor rows come from
        // getAnchorSourceRows, which a subclass may override.
        AbstractEntityMap anchorEntityMap = entityMap.getAnchorEntityMap() == null
                ? ruleContext.getRuleCompiler().getLinkEntityMap() : entityMap.getAnchorEntityMap();
        // The join values of the anchor rows decide which rows of the dependent entity are read.
        Set<Object> joinValues = new LinkedHashSet<>();
        Map<String, DynamicProperty> anchorProperties = anchorEntityMap.getSrcFldPropertys();
        for (DynamicObject anchorRow : getAnchorSourceRows(entityMap)) {
            Object joinValue = entityMap.getAnchorJoinReader().getValue(anchorProperties, anchorRow);
            // Null join values are skipped. The LinkedHashSet keeps each value once, in first-seen
            // order, so the IN filter carries no duplicates.
            if (joinValue != null) {
                joinValues.add(joinValue);
            }
        }
        // The rows are cleared before the early return, so a map whose anchor rows give no join
        // value ends up with no rows. On that path srcFldPropertys is left unchanged.
        entityMap.getSourceRows().clear();
        if (joinValues.isEmpty()) {
            return;
        }

        // The query reads the source main entity. The join key and the selected columns come from
        // the dependent map.
        String entityNumber = context.getSourceMainType().getName();
        QFilter[] qFilters = new QFilter[] { new QFilter(entityMap.getAnchorJoinKey(), "in", joinValues.toArray()) };
        DynamicObjectCollection rows;
        ORM orm = ORM.create();
        // The DataSet is closed when the block ends. The rows are copied into a plain collection
        // before that.
        try (DataSet ds = orm.queryDataSet(this.getClass().getName(), entityNumber, entityMap.getSrcSelectString(),
                qFilters)) {
            rows = orm.toPlainDynamicObjectCollection(ds);
        }
        entityMap.getSourceRows().addAll(rows);

        Map<String, DynamicProperty> fldProperties = buildSourceRowPropsDictory(rows.getDynamicObjectType(),
                entityMap.getSrcFldAlias());
        // The property map is cleared and refilled in place, so code holding the map's reference
        // sees the new properties.
        entityMap.getSrcFldPropertys().clear();
        entityMap.getSrcFldPropertys().putAll(fldProperties);
        // This runs after the properties are set, and it gets the same properties and rows the map
        // now holds.
        ruleContext.getMulbasedataParaManager().collectMulbasedataNumberForLoadSource(entityMap, fldProperties, rows);
    }

    /**
     * Maps each field key of the map to the property of the column it was selected under.
     */
    private Map<String, DynamicProperty> buildSourceRowPropsDictory(DynamicObjectType dType, Map<String, String> fldAlias) {
        // The result is keyed by field key. Each value is the property of the column selected
        // under that key's alias.
        Map<String, DynamicProperty> fldPropertys = new HashMap<>(fldAlias.size());
        for (Map.Entry<String, String> fldAliasItem : fldAlias.entrySet()) {
            fldPropertys.put(fldAliasItem.getKey(), dType.getProperty(fldAliasItem.getValue()));
        }
        return fldPropertys;
    }
}
