// Stand-in for the host platform's class: the conversion form of the host's "set value" rule
// action: its settings (the business rule's parameters, a JSON object) give each field a value,
// which the action sets on the rows of its entity that meet the rule's precondition.
package kd.bos.form.rule.convert;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.runtime.CRBizRuleAction;
import kd.bos.entity.formula.RowDataModel;

public class SetValueAction extends CRBizRuleAction {
    @Override
    public void doAction(ExtendedDataEntitySet dataEntitySet, RowDataModel rowDataModel, ExtendedDataEntity[] dataEntities) {
        String parameters = context.getBizRule().getParameters();
        if (StringUtils.isBlank(parameters)) {
            return;
        }
        Map<String, Object> values = JSON.parseObject(parameters);
        for (ExtendedDataEntity row : dataEntities) {
            values.forEach((field, value) -> {
                if (row.getDataEntity().getDataEntityType().getProperties().get(field) != null) {
                    row.getDataEntity().set(field, value);
                }
            });
        }
    }
}
