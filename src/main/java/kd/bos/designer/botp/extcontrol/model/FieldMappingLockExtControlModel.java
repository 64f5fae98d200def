package kd.bos.designer.botp.extcontrol.model;

import kd.bos.designer.botp.extcontrol.common.PageLockModel;
import kd.bos.form.IFormView;

/**
 * @description: 锁定接口
 */
public interface FieldMappingLockExtControlModel extends LockExtControlModel {

    /**
     * 字段匹配分录列表的页面锁定
     *
     * @param formView
     * @return
     */
    PageLockModel getPageLocksFromField(IFormView formView);
}
