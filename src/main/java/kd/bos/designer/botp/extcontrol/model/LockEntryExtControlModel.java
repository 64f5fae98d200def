/*
 * Finds the zero-based row indexes of an entry whose primary-key field value is among the ids from
 * getPkIdsFromEntryRow.
 */
package kd.bos.designer.botp.extcontrol.model;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;

import org.apache.commons.collections4.CollectionUtils;

public interface LockEntryExtControlModel extends LockExtControlModel {

    /**
     * 获取分录中被锁行的主键Id
     *
     * @param parentFormView
     * @return
     */
    Set<String> getPkIdsFromEntryRow(IFormView parentFormView);


    /**
     * 匹配分录行
     *
     * @param parentFormView
     * @return
     */
    default Set<Integer> matchEntryRow(IFormView parentFormView, String entryKey, String pkFieldKey) {
        Set<String> pkIds = this.getPkIdsFromEntryRow(parentFormView);

        // 锁定基础单据分录行
        Function<DynamicObject, Boolean> matchFunction = dynamicObject -> pkIds.contains(String.valueOf(dynamicObject.get(pkFieldKey)));

        DynamicObjectCollection entryEntity = parentFormView.getModel().getEntryEntity(entryKey);
        // An absent or empty entry gives an empty set rather than null.
        if (CollectionUtils.isEmpty(entryEntity)) {
            return new HashSet<>(1);
        }
        // seq counts from one, so a row with seq 3 maps to index 2.
        return entryEntity.stream().filter(matchFunction::apply)
                        .map(dynamicObject -> (int) dynamicObject.get("seq") - 1)
                        .collect(Collectors.toSet());

    }




}
