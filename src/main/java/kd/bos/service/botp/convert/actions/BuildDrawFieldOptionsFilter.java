package kd.bos.service.botp.convert.actions;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.FieldConvertType;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.orm.query.QFilter;

/**
 * Restricts the source list by the target bill's head fields that the rule maps from a source
 * field with the draw filter option: a source row must hold the value the open target bill already
 * has. With the draw-again option the field filters only once the target holds drawn rows (link
 * rows). Empty target values do not filter.
 */
public class BuildDrawFieldOptionsFilter extends BuildDrawFilter {

    public BuildDrawFieldOptionsFilter(BuildDrawFilterContext buildDrawFilterContext) {
        super(buildDrawFilterContext);
    }

    @Override
    public QFilter buildFilter() {
        DynamicObject targetDataEntity = buildDrawFilterContext.getTargetDataEntity();
        if (targetDataEntity == null) {
            return null;
        }
        BillEntityType targetMainType = buildDrawFilterContext.getContext().getTargetMainType();
        // Worked out once before the loop, since every draw-again mapping asks the same question
        // of the same target bill.
        boolean drawnBefore = hasDrawnRows();
        QFilter result = null;
        for (FieldMapItem item : buildDrawFilterContext.getRuleContext().getRule().getFieldMapPolicy().getFieldMaps()) {
            if (!item.isValid() || item.getFieldConvertType() != FieldConvertType.SourceField) {
                continue;
            }
            // A mapping is kept only with the draw filter option, or with the draw-again option
            // while the target already holds link rows.
            if (!item.isDrawFilter() && !(item.isDrawAgainFilter() && drawnBefore)) {
                continue;
            }
            IDataEntityProperty targetProp = targetMainType.findProperty(item.getTargetFieldKey());
            // Only head fields have one value to filter by.
            if (targetProp == null || targetProp.getParent() != targetMainType) {
                continue;
            }
            Object value = toFilterValue(targetProp.getValue(targetDataEntity));
            if (value == null) {
                continue;
            }
            // Each kept mapping adds one equality on its source field, joined by "and"; e.g. two
            // kept fields give field1 = v1 and field2 = v2.
            result = joinFilter(result, new QFilter(item.getSourceFieldKey(), "=", value));
        }
        return result;
    }

    /**
     * True when the open target bill holds rows drawn before (its link rows).
     */
    private boolean hasDrawnRows() {
        String linkEntityKey = buildDrawFilterContext.getLinkSetItem().getLinkEntityKey();
        // Without a link entity key there are no link rows to look up, so draw-again fields never
        // filter.
        return StringUtils.isNotBlank(linkEntityKey)
                && buildDrawFilterContext.getTargetExtDataSet().FindByEntityKey(linkEntityKey).length > 0;
    }

    /**
     * The value a source field is compared with: a referenced object by its key; null for an empty
     * value.
     */
    static Object toFilterValue(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
            // A referenced object whose numeric key is 0 counts as empty, the same as a null
            // reference.
            if (value instanceof Number && ((Number) value).longValue() == 0L) {
                return null;
            }
        }
        if (value == null || (value instanceof String && StringUtils.isBlank((String) value))) {
            return null;
        }
        return value;
    }
}
