package kd.bos.service.botp.convert.actions;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.BillTypeMapParser;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.orm.query.QFilter;

/**
 * Restricts the source list to the source bill types the rule's bill type map lets draw into the
 * open target bill's bill type. No filter when either bill has no bill type field or the target has
 * no bill type yet.
 */
public class BuildDrawBillTypeFilter extends BuildDrawFilter {

    public BuildDrawBillTypeFilter(BuildDrawFilterContext buildDrawFilterContext) {
        super(buildDrawFilterContext);
    }

    @Override
    public QFilter buildFilter() {
        DynamicObject targetDataEntity = buildDrawFilterContext.getTargetDataEntity();
        String srcBillTypeKey = buildDrawFilterContext.getContext().getSourceMainType().getBillType();
        BillTypeProp billTypeProp = findBillTypeProp(buildDrawFilterContext.getContext().getTargetMainType());
        // A null return means the source list is not restricted by bill type.
        if (targetDataEntity == null || StringUtils.isBlank(srcBillTypeKey) || billTypeProp == null) {
            return null;
        }
        Object billTypeObj = billTypeProp.getValue(targetDataEntity);
        // If the target bill has no bill type object yet, no filter is applied.
        if (!(billTypeObj instanceof DynamicObject)) {
            return null;
        }

        // The parser fills its outputs from the rule's bill type map for this target bill type.
        // The checks below read them in order: nothing drawable, then an allowed set, then an
        // excluded set.
        BillTypeMapParser parser = new BillTypeMapParser();
        parser.tryGetSourceBillTypeIds(buildDrawFilterContext.getRuleContext().getRule().getBillTypeMapPolicy(),
                (DynamicObject) billTypeObj);
        if (parser.isCannotDrawAnyOne()) {
            // No source bill type may be drawn: an empty "in" matches no row.
            return new QFilter(srcBillTypeKey, "in", new Object[0]);
        }
        if (!parser.isCanDrawAll()) {
            // Only the listed source bill types may be drawn.
            return new QFilter(srcBillTypeKey, "in", parser.getOutBillTypeIds().toArray());
        }
        if (!parser.getOutCannotDrawBillTypeIds().isEmpty()) {
            // Every source bill type may be drawn except the listed ones.
            return new QFilter(srcBillTypeKey, "not in", parser.getOutCannotDrawBillTypeIds().toArray());
        }
        return null;
    }

    /**
     * The first bill type field on the target head.
     */
    private static BillTypeProp findBillTypeProp(BillEntityType targetMainType) {
        // Properties are checked in declared order, so when several exist the first bill type
        // field wins.
        for (IDataEntityProperty property : targetMainType.getProperties()) {
            if (property instanceof BillTypeProp) {
                return (BillTypeProp) property;
            }
        }
        return null;
    }
}
