/*
 * Copies selected rows of collection properties from a template conversion rule onto a new rule.
 * carryEntryRow gets the wanted keys from getNameProperties. It then walks each bean property of
 * getCarryType whose getter has CollectionPropertyAttribute and keeps the template items whose
 * key, read with getReadMethodFromEntryPk, is in that set. The kept items are written to the same
 * property of the new rule's carry object.
 */
package kd.bos.designer.botp.extcontrol.model;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.extcontrol.ExtControlElement;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections4.CollectionUtils;

/**
 * @description: 携带分录行接口
 */
public interface CarryEntryRowExtControlModel extends CarryExtControlModel {

    /**
     * Fields of an interface are static and final, so every implementation shares this logger.
     */
    Log logger = LogFactory.getLog(CarryEntryRowExtControlModel.class);

    Method getReadMethodFromEntryPk() throws Exception;

    default void carryEntryRow(ConvertRuleElement newRuleElement, ConvertRuleElement templateRuleElement, ExtControlElement multiSelectExtElement) {
        Set<String> valueProperties = this.getNameProperties(multiSelectExtElement);

        Method itemPkReadMethod = null;
        // If the primary-key read method cannot be obtained, the error is logged and nothing is
        // carried at all.
        try {
            itemPkReadMethod = this.getReadMethodFromEntryPk();
        } catch (Exception e) {
            logger.error("CarryEntryRowExtControlModel.carryEntryRow-error", e);
            return;
        }

        PropertyDescriptor[] propertyInfos = PropertyUtils.getPropertyDescriptors(this.getCarryType());
        for (PropertyDescriptor pitem : propertyInfos) {
            // 获取属性对应的get与set方法
            Method readMethod = pitem.getReadMethod();
            // 如果不是集合属性，忽略
            if (!readMethod.isAnnotationPresent(CollectionPropertyAttribute.class)) {
                continue;
            }
            try {
                Collection newCollection = new ArrayList();
                Collection collection = (Collection) readMethod.invoke(this.getCarryObject(templateRuleElement));
                for (Object item : collection) {
                    Object propertyValue = itemPkReadMethod.invoke(item);
                    // The key is checked with contains on a set of strings, so it matches only an
                    // equal String. For example, a Long 100 never matches '100'.
                    if (!valueProperties.contains(propertyValue)) {
                        continue;
                    }
                    newCollection.add(item);
                }
                // An empty result leaves the new rule's property as it was instead of writing an
                // empty list. Reflection failures are logged for each property, and the loop goes
                // on.
                if (CollectionUtils.isNotEmpty(newCollection)) {
                    Method writeMethod = pitem.getWriteMethod();
                    writeMethod.invoke(this.getCarryObject(newRuleElement), newCollection);
                }
            } catch (IllegalAccessException | InvocationTargetException e) {
                logger.error("CarryEntryRowExtControlModel.carryEntryRow-error", e);
            }
        }


    }


}
