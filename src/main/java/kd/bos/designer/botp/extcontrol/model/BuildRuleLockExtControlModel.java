package kd.bos.designer.botp.extcontrol.model;

import kd.bos.designer.botp.extcontrol.common.PageLockModel;
import kd.bos.form.IFormView;

/**
 * @description: 正向规则，构建规则时的页面锁定
 */
public interface BuildRuleLockExtControlModel {

    /**
     * 构建规则页的页面锁定
     *
     * @param formView
     * @return
     */
    PageLockModel getPageLocksForBuildRule(IFormView formView);
}
