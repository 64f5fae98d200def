/*
 * Reorders the rule's source rows in place, grouping them by source bill and following the order
 * of the user's selected rows. Each row and each selected row gets a sort key from the same
 * builder. Groups are placed in the sorted selection order, and rows within such a group are
 * sorted by the row comparator. Groups with no matching selected row follow in the order they
 * first appeared. Sorting is skipped for one row or fewer, and for more than 10000 rows.
 */
package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;
import kd.bos.service.botp.convert.sort.ISortKeyBuilder;
import kd.bos.service.botp.convert.sort.ListSelectedRowComparator;
import kd.bos.service.botp.convert.sort.SourceRowComparator;
import kd.bos.service.botp.convert.sort.SourceRowSortKey;

/**
 * 对源数据进行排序 <br/>
 * 根据源表索引字段，以及需要转换的源单据列表选择顺序进行排序
 */
public class SortSourceRowsAction extends AbstractConvertAction {

    public SortSourceRowsAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();

        LinkEntityMap linkEntityMap = ruleContext.getRuleCompiler().getLinkEntityMap();

        // 如果最多只有一条源数据，就不用比较排序了
        if (linkEntityMap.getSourceRows().size() <= 1) {
            return;
        }

        // 超过一万条就不排序了
        if (linkEntityMap.getSourceRows().size() > 10000) {
            return;
        }

        // 构建排序key
        ISortKeyBuilder sortKeyBuilder = ISortKeyBuilder.create(ruleContext, linkEntityMap,
                ruleContext.getSelectedRows().get(0));

        // 构建单据内排序比较器
        SourceRowComparator sortByRowIndex =
                new SourceRowComparator(ruleContext, linkEntityMap);



        // 单据间排序，根据源单据的选择顺序进行排序
        // 排序选择行
        List<ListSelectedRow> sortListSelectedRows = sortListSelectedRows();
        // 排列选择行排序key
        List<SourceRowSortKey> sortKeys = buildSortKeys(sortListSelectedRows, sortKeyBuilder);


        // 构建源单据行列表Map
        Map<SourceRowSortKey, List<DynamicObject>> mapSourceRows =
                buildSourceRowsMap(linkEntityMap.getSrcFldPropertys(), linkEntityMap.getSourceRows(),
                        sortKeyBuilder);

        // 根据单据已经选择顺序提取源单据行，排序
        List<DynamicObject> sortSourceRows = new ArrayList<>();
        // If two selected rows yield the same key, the first one takes that group and removes it.
        // The second then finds null and adds nothing.
        for (SourceRowSortKey sortKey : sortKeys) {
            List<DynamicObject> list = mapSourceRows.get(sortKey);
            if (list == null) {
                continue;
            }
            // 源单据内部，依据源单据行排序
            list.sort(sortByRowIndex);
            sortSourceRows.addAll(list);
            mapSourceRows.remove(sortKey);
        }

        // 排序其余的源单据
        for (Map.Entry<SourceRowSortKey, List<DynamicObject>> entry : mapSourceRows.entrySet()) {
            sortSourceRows.addAll(entry.getValue());
        }

        // 将排序完毕的重新赋值进本体
        linkEntityMap.getSourceRows().clear();
        linkEntityMap.getSourceRows().addAll(sortSourceRows);
    }



    /**
     * 排序选择数据列表
     */
    private List<ListSelectedRow> sortListSelectedRows() {


        // 复制本体源行数据
        List<ListSelectedRow> sortRows = new ArrayList<>(ruleContext.getSelectedRows().size());
        // A copy is sorted, so the rule context's own selected row list keeps its order.
        sortRows.addAll(ruleContext.getSelectedRows());

        ListSelectedRowComparator comparator = new ListSelectedRowComparator();
        sortRows.sort(comparator);

        return sortRows;
    }

    /**
     * 构建排序key
     * 
     * @param selectedRows
     * @param sortKeyBuilder
     * @return
     */
    private List<SourceRowSortKey> buildSortKeys(List<ListSelectedRow> selectedRows,
            ISortKeyBuilder sortKeyBuilder) {
        List<SourceRowSortKey> sortKeys = new ArrayList<>(selectedRows.size());
        // One key per selected row, in the sorted selection order.
        for (ListSelectedRow selectedRow : selectedRows) {
            SourceRowSortKey sortKey = sortKeyBuilder.buildSortKey(selectedRow);
            sortKeys.add(sortKey);
        }
        return sortKeys;
    }

    /**
     * 构建源单据行列表Map
     * 
     * @param fldProperties
     * @param sourceRows
     * @param sortKeyBuilder
     * @return
     */
    private Map<SourceRowSortKey, List<DynamicObject>> buildSourceRowsMap(
            Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows,
            ISortKeyBuilder sortKeyBuilder) {
        // 构建源单据行列表Map
        Map<SourceRowSortKey, List<DynamicObject>> mapSourceRows = new LinkedHashMap<>();
        // Rows with equal keys share one list. The LinkedHashMap keeps groups in the order their
        // first row appears.
        for (DynamicObject sourceRow : sourceRows) {
            // 构建排序key
            SourceRowSortKey sortKey =
                    sortKeyBuilder.buildSortKey(fldProperties, sourceRow);

            if (!mapSourceRows.containsKey(sortKey)) {
                mapSourceRows.put(sortKey, new ArrayList<>());
            }
            mapSourceRows.get(sortKey).add(sourceRow);
        }
        return mapSourceRows;
    }

}
