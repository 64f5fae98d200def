/*
 * Adds edit-mode behaviour to ExtControlDomain: showing the extension buttons, handling their
 * clicks and rebuilding the panel on tab changes. Every open, close or rebuild path goes through
 * enableEditability. That check needs the Kingdee ISV, a non-null user ISV, a root-node rule, and
 * a user ISV equal to the rule's ISV. The rule ISV and the root-node flag come from suppliers that
 * are read at each check.
 */
package kd.bos.designer.botp.extcontrol.domain;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.botp.extcontrol.common.ExtControlConstant;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.botp.common.RuleIsvHelper;

import org.apache.commons.lang3.StringUtils;

public class ExtControlEditDomain extends ExtControlDomain {

    private Supplier<String> getRuleIsvFunc;

    private Supplier<Boolean> isRootNodeFunc;

    public ExtControlEditDomain(Supplier<String> getRuleIsvFunc, Supplier<Boolean> isRootNodeFunc) {
        super();
        this.getRuleIsvFunc = getRuleIsvFunc;
        this.isRootNodeFunc = isRootNodeFunc;
    }

    /**
     * Returns false as soon as one condition fails; the null check keeps the equals call off a
     * null user ISV.
     */
    private boolean enableEditability() {
        //根节点ISV和使用人同个运营商才可以编辑
        boolean isKindeeIsv = RuleIsvHelper.isKindeeIsv();
        if (!isKindeeIsv) {
            return false;
        }
        String userIsv = RuleIsvHelper.getUserIsv();
        if (userIsv == null) {
            return false;
        }
        return this.isRootNodeFunc.get() && userIsv.equals(this.getRuleIsvFunc.get());
    }

    /**
     * The panel and collapse button start hidden; only the expand button is shown, and only for
     * the Kingdee ISV.
     */
    public void visitExtControlButton(IFormView parentView) {
        parentView.setVisible(false, "flex_extclose");
        parentView.setVisible(false, "button_down_extclose");
        parentView.setVisible(RuleIsvHelper.isKindeeIsv(), "button_up_extclose");
    }

    //点击事件
    public void clickExtControlButton(AbstractFormPlugin plugin, String buttonKey) {
        if (ExtControlConstant.BUTTON_DOWN_EXTCLOSE.equals(buttonKey) || ExtControlConstant.BUTTON_UP_EXTCLOSE.equals(buttonKey)) {
            // The tips do not stop the method, so processing continues; open and close then return
            // silently when editing is not allowed.
            if (!this.isRootNodeFunc.get()) {
                plugin.getView().showTipNotification(ResManager.loadKDString("仅可编辑 [根节点规则] 开闭策略。", "ExtControlEditDomain_0", "bos-botp-formplugin"));
            }
            if (RuleIsvHelper.getUserIsv() == null || !RuleIsvHelper.getUserIsv().equals(this.getRuleIsvFunc.get())) {
                plugin.getView().showTipNotification(ResManager.loadKDString("仅金蝶开发商创建的转换规则可使用可修改控制策略。", "ExtControlEditDomain_1", "bos-botp-formplugin"));
            }
            if (ExtControlConstant.BUTTON_DOWN_EXTCLOSE.equals(buttonKey)) {
                this.closeExtControlEdit(plugin);
            }
            if (ExtControlConstant.BUTTON_UP_EXTCLOSE.equals(buttonKey)) {
                this.openExtControlEdit(plugin);
            }
        }
    }

    //扩展功能-切页签联动事件
    public void changeTabSelected(AbstractFormPlugin plugin, String tabKey) {
        plugin.getView().getPageCache().put(ExtControlConstant.PAGECACHEKEY_TAB_SELECT, tabKey);
        //有权限才点击
        if (this.enableEditability()) {
            // Only when the panel is already expanded is it collapsed and rebuilt for the new tab.
            String isShow = plugin.getPageCache().get(ExtControlConstant.PAGECACHE_KEY_FLEX_SHOW);
            if (StringUtils.isNotBlank(isShow) && Boolean.parseBoolean(isShow)) {
                plugin.getView().showLoading(null);
                this.getShowFormHelper(plugin).unshowExtCloseFlex(false);
                this.getShowFormHelper(plugin).showExtControlFlex(ExtControlConstant.DYNAMIC_PANEL_NUMBER);
            }
        }
        plugin.getView().getPageCache().put(ExtControlConstant.PAGECACHEKEY_TAB_SELECT_BEFORE, tabKey);
    }

    /**
     * 关闭扩展功能
     */
    public void closeExtControlEdit(AbstractFormPlugin plugin) {
        if (!this.enableEditability()) {
            return;
        }
        String isShow = plugin.getPageCache().get(ExtControlConstant.PAGECACHE_KEY_FLEX_SHOW);
        if (StringUtils.isNotBlank(isShow) && Boolean.parseBoolean(isShow)) {
            // Collapses with true, whereas tab switching and saving pass false.
            this.getShowFormHelper(plugin).unshowExtCloseFlex(true);
        }
    }

    /**
     * 打开扩展功能
     */
    public void openExtControlEdit(AbstractFormPlugin plugin) {
        if (!this.enableEditability()) {
            return;
        }
        // Shows the panel without checking the cached expanded state.
        this.getShowFormHelper(plugin).showExtControlFlex(ExtControlConstant.DYNAMIC_PANEL_NUMBER);
    }
}
