/*
 * Contract behind the field and entry-row carry defaults. The bean properties of the carry type
 * are read and written on the objects that getCarryObject returns for the template rule and the
 * new rule. getNameProperties limits which properties or rows are carried.
 */
package kd.bos.designer.botp.extcontrol.model;

import java.util.Set;

import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.extcontrol.ExtControlElement;

public interface CarryExtControlModel extends IExtControlModel {

    /**
     * 携带对象的类型
     *
     * @return
     */
    Class getCarryType();

    /**
     * 携带目标对象，有的携带对象直接是ConvertRuleElement，有的是ConvertRuleElement的属性
     * @param ruleElement
     * @return
     */
    Object getCarryObject(ConvertRuleElement ruleElement);

    /**
     * 从规则上获取要携带的属性名称
     * @param multiSelectExtElement
     * @return
     */
    Set<String> getNameProperties(ExtControlElement multiSelectExtElement);




}
