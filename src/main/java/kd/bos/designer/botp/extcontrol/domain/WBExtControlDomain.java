/*
 * Moves write-back extension control data between the designer page and a WriteBackRuleElement. On
 * save it closes an open control panel and stores the page's elements in the rule, and on load it
 * refreshes the page from the rule's elements. Both helpers are created on first use and then
 * reused.
 */
package kd.bos.designer.botp.extcontrol.domain;

import kd.bos.designer.botp.extcontrol.common.WBExtControlConstant;
import kd.bos.designer.botp.extcontrol.helper.WBDataHelper;
import kd.bos.designer.botp.extcontrol.helper.WBShowFormHelper;
import kd.bos.entity.botp.WriteBackRuleElement;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * <p> 反写规则插件相关方法入口
 *
 */
public class WBExtControlDomain implements WBExtControlConstant {

	/**
	 * Built from the first plugin passed in; later calls reuse it even when a different plugin is
	 * supplied.
	 */
	private WBShowFormHelper showFormHelper;

	private WBDataHelper dataHelper;

	/**
	 * 获取协同反写的数据用于存储到反写转换规则
	 * @param plugin
	 * @param rule
	 */
	public void setExtControlDataToConvertRule(AbstractFormPlugin plugin, WriteBackRuleElement rule) {
	    // 保存前先判断协同反写是否显示，如果显示则先关闭
        String isShow = plugin.getPageCache().get("PAGECACHE_KEY_FLEX_SHOW");
        // The cached value must parse as "true", ignoring case; a blank or any other value leaves
        // the panel as it is.
        if (StringUtils.isNotBlank(isShow) && Boolean.parseBoolean(isShow)) {
            getShowFormHelper(plugin).unshowExtCloseFlex(false);
        }
	    // 借用接口参数的rule对象来传递出厂规则数据
        rule.setExtElements(getDataHelper().getExtControlElements(plugin.getView()));
    }

    /**
     * 从反写转换规则获取协同反写的数据用于显示
     * @param parentView
     * @param rule
     */
    public void updateExtControlDataFromConvertRule(IFormView parentView, WriteBackRuleElement rule) {
        // 刷新数据
        getDataHelper().refreshExtControlElements(parentView, rule.getExtElements());
    }

	protected WBShowFormHelper getShowFormHelper(AbstractFormPlugin formPlugin) {
		if (this.showFormHelper == null) {
			this.showFormHelper = new WBShowFormHelper(formPlugin);
		}
		return showFormHelper;
	}

	protected WBDataHelper getDataHelper() {
	    if (this.dataHelper == null) {
            this.dataHelper = new WBDataHelper();
        }
	    return dataHelper;
    }
}
