package kd.bos.designer.botp.extcontrol.model;

import kd.bos.entity.botp.extcontrol.enums.ExtControlModelEnum;

/**
 * @description: 业务功能模型-接口
 */
public interface IExtControlModel {

    /**
     * 业务功能枚举类型
     *
     * @return
     */
    ExtControlModelEnum getModelEnum();

    /**
     * 业务功能名称
     *
     * @return
     */
    String getTitle();

    /**
     * 业务功能描述
     *
     * @return
     */
    String getTitleDesc();
}
