/*
 * Moves extension control elements between the designer view and a ConvertRuleElement through a
 * DataHelper, and uses a ShowFormHelper to collapse an expanded panel. Both helpers are created on
 * first use and then reused for the life of this object.
 */
package kd.bos.designer.botp.extcontrol.domain;

import kd.bos.designer.botp.extcontrol.common.ExtControlConstant;
import kd.bos.designer.botp.extcontrol.helper.DataHelper;
import kd.bos.designer.botp.extcontrol.helper.ShowFormHelper;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

public class ExtControlDomain {

    private ShowFormHelper showFormHelper;

    private DataHelper dataHelper;

    public ExtControlDomain() {
    }

    /**
     * 设置扩展配置
     */
    public void setExtControlDataToConvertRule(AbstractFormPlugin plugin, ConvertRuleElement rule) {
        // The expanded state is kept as text; a blank value counts as collapsed.
        String isShow = plugin.getPageCache().get(ExtControlConstant.PAGECACHE_KEY_FLEX_SHOW);
        if (StringUtils.isNotBlank(isShow) && Boolean.parseBoolean(isShow)) {
            // 如果处于展开状态时需收一下(关闭)
            getShowFormHelper(plugin).unshowExtCloseFlex(false);
        }
        // Collapsing first lets the elements be read from the view only after the panel is closed.
        rule.setExtElements(getDataHelper().getExtControlElements(plugin.getView()));
    }

    /**
     * 设置扩展控制策略
     */
    public void updateExtControlDataFromConvertRule(IFormView parentView, ConvertRuleElement rule) {
        getDataHelper().refreshExtControlElements(parentView, rule.getExtElements());
    }

    /**
     * The plugin given on the first call is kept; plugins passed on later calls are ignored.
     */
    protected ShowFormHelper getShowFormHelper(AbstractFormPlugin formPlugin) {
        if (showFormHelper == null) {
            showFormHelper = new ShowFormHelper(formPlugin);
        }
        return showFormHelper;
    }

    protected DataHelper getDataHelper() {
        if (dataHelper == null) {
            dataHelper = new DataHelper();
        }
        return dataHelper;
    }
}
