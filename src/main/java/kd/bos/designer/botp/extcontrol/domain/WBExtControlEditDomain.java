/*
 * Controls the write-back rule's extension control edit panel: it sets the default visibility of
 * the panel and its open and close buttons, and it routes clicks on those buttons to open or close
 * the panel. Opening and closing proceed only when enableEditability holds, meaning isKindeeIsv()
 * is true and the user ISV is set and equals the rule ISV from the callback.
 */
package kd.bos.designer.botp.extcontrol.domain;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.botp.common.RuleIsvHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>出厂规则编辑操作
 *
 */
public class WBExtControlEditDomain extends WBExtControlDomain {
    
    private Supplier<String> getRuleIsvFunc;
    
    public WBExtControlEditDomain(Supplier<String> getRuleIsvFunc) {
        this.getRuleIsvFunc = getRuleIsvFunc;
    }

    private boolean enableEditability() {
        String userIsv = RuleIsvHelper.getUserIsv();

        // Without a user ISV, editing is never enabled, whatever isKindeeIsv() returns.
        if (userIsv == null) {
            return false;
        }

        return RuleIsvHelper.isKindeeIsv() && userIsv.equals(getRuleIsvFunc.get());
    }

	/**
	 * 出厂规则MV页面的按钮的默认显示和隐藏
	 * @param parentView
	 */
	public void visitExtControlButton(IFormView parentView) {
		parentView.setVisible(false, "flex_extclose");
		parentView.setVisible(false, "button_down_extclose");
		// Only the open button can be visible by default, and only when isKindeeIsv() holds; the
		// panel and the close button start hidden.
		parentView.setVisible(RuleIsvHelper.isKindeeIsv(), "button_up_extclose");
	}

    /**
     * 处理按钮的分辨触发事件
     *
     * @param plugin
     * @param buttonKey
     */
    public void clickExtControlButton(AbstractFormPlugin plugin, String buttonKey) {
        if ("button_down_extclose".equals(buttonKey) || "button_up_extclose".equals(buttonKey)) {
        	// The tip is shown when the user ISV is missing or differs from the rule's, but the
        	// open or close call below still runs, and enableEditability inside it decides whether
        	// anything happens.
        	if(!(RuleIsvHelper.getUserIsv() != null && RuleIsvHelper.getUserIsv().equals(this.getRuleIsvFunc.get()))) {
        		plugin.getView().showTipNotification(ResManager.loadKDString("仅金蝶开发商创建的转换规则可使用可修改控制策略。", "ExtControlEditDomain_1", "bos-botp-formplugin"));
        	}
            if ("button_down_extclose".equals(buttonKey)) {
                this.closeExtControlEdit(plugin);
            }
            if ("button_up_extclose".equals(buttonKey)) {
                this.openExtControlEdit(plugin);
            }
        }
    }

    /**
     * 关闭反写规则设置界面
     *
     * @param plugin
     */
    public void closeExtControlEdit(AbstractFormPlugin plugin) {

        if (!enableEditability()) {
            return;
        }

        String isShow = plugin.getPageCache().get("PAGECACHE_KEY_FLEX_SHOW");
        // Closes the panel only when the page cache records it as shown, with a value that parses
        // as true.
        if (StringUtils.isNotBlank(isShow) && Boolean.parseBoolean(isShow)) {
            getShowFormHelper(plugin).unshowExtCloseFlex(true);
        }
    }

    /**
     * 开启反写规则设置界面
     *
     * @param plugin
     */
    public void openExtControlEdit(AbstractFormPlugin plugin) {

        if (!enableEditability()) {
            return;
        }

        // Shows the panel for the write-back form key; nothing checks whether it is already shown.
        getShowFormHelper(plugin).showExtControlFlex("botp_extclose_writeback");
    }
}
