/*
 * Copies non-collection bean properties from a template conversion rule onto a new rule. Only the
 * property names that getNameProperties returns for the multi-select element are copied. Each
 * value read from the template's carry object passes through changeItemWhenCarryField before it is
 * written to the new rule's carry object.
 */
package kd.bos.designer.botp.extcontrol.model;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Set;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.extcontrol.ExtControlElement;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.beanutils.PropertyUtils;

public interface CarryFieldExtControlModel extends CarryExtControlModel {

    Log logger = LogFactory.getLog(CarryFieldExtControlModel.class);

    default void carryField(ConvertRuleElement newRuleElement ,ConvertRuleElement templateRuleElement ,ExtControlElement multiSelectExtElement) {
        Set<String> nameProperties = this.getNameProperties(multiSelectExtElement);

        PropertyDescriptor[] propertyInfos = PropertyUtils.getPropertyDescriptors(this.getCarryType());
        for (PropertyDescriptor pitem : propertyInfos) {
            // 获取属性对应的get与set方法
            Method readMethod = pitem.getReadMethod();
            // 如果是集合属性，忽略
            if(readMethod.isAnnotationPresent(CollectionPropertyAttribute.class)){
                continue;
            }
            String name = pitem.getName();
            if (!nameProperties.contains(name)) {
                continue;
            }
            try {
                // Any exception, including one thrown by the hook, is logged and skips only this
                // property.
                Object item = readMethod.invoke(this.getCarryObject(templateRuleElement));
                this.changeItemWhenCarryField(item, name, nameProperties);
                Method writeMethod = pitem.getWriteMethod();
                writeMethod.invoke(this.getCarryObject(newRuleElement),item);
            }catch (Exception e){
                logger.error("CarryFieldExtControlModel.carryField-error", e);
            }
        }
    }

    /**
     * Does nothing by default. It receives the template value before the write, and since it
     * returns void, an override can only change the item in place.
     */
    default void changeItemWhenCarryField(Object item, String name, Set<String> nameProperties) throws Exception{
    }

}
