/*
 * Names the writeback-rule counterparts of the extension keys: the writeback dynamic panel, its
 * form-parameter property keys, the node option buttons, and the entry and column keys of each
 * control card. PAGECACHE_KEY_FLEX_SHOW, FLEX_EXTCLOSE and both expand/collapse button keys carry
 * the same strings as in ExtControlConstant. Code reading either interface therefore reaches the
 * same page-cache entry and controls.
 */
package kd.bos.designer.botp.extcontrol.common;

/**
 * 反写扩展功能请放置此处，和扩展功能无关的请放置ExtControlConstant中
 */
public interface WBExtControlConstant {
    //反写动态面板
    String DYNAMIC_PANEL_NUMBER = "botp_extclose_writeback";

    //PAGE_CACHE.KEY:单据反写是否展开扩展弹性域
    String PAGECACHE_KEY_FLEX_SHOW = "PAGECACHE_KEY_FLEX_SHOW";

    //表单参数配置:property.key:其他配置项
    //反写公式
    String FORMPARMETER_CUSTOMPARAM_REWRITEFORMUAL_WB = "formparmeter_customparam_rewriteformual_wb";

    //反写规则
    String FORMPARMETER_CUSTOMPARAM_BUSINESSRULE_WB = "formparmeter_customparam_businessrule_wb";

    //可编辑字段key
    //弹性域:扩展功能
    String FLEX_EXTCLOSE = "flex_extclose";
    //按钮：展开/收起
    String BUTTON_DOWN_EXTCLOSE = "button_down_extclose";
    /**
     * Together with BUTTON_DOWN_EXTCLOSE, the same button keys that ExtControlConstant defines.
     */
    String BUTTON_UP_EXTCLOSE = "button_up_extclose";

    //选项卡：左侧节点操作
    String OPTION_EXTEND = "btnext";
    String OPTION_COPY = "tbncopy";
    String OPTION_INHERIT = "btninherit";

    //控制卡片：基础信息
    String ENTRY_BASE_INFO = "base_info_entry";
    /**
     * Each card repeats one pattern: an entry key followed by number, name and editable ("col1")
     * column keys.
     */
    String NUMBER_BASE_INFO = "base_info_num";
    String NAME_BASE_INFO = "base_info_name";
    String ENABLE_EDIT_BASE_INFO = "base_info_col1";
    /**
     * Base info, rewrite formula and business rule cards also have a global column; the
     * close-source and excess-check cards below do not.
     */
    String GLOBAL_BASE_INFO = "base_info_global";

    //控制卡片：重写公式
    String ENTRY_REWRITE_FORMULA = "rewrite_formula_entry";
    String NUMBER_REWRITE_FORMULA = "rewrite_formula_num";
    String NAME_REWRITE_FORMULA = "rewrite_formula_name";
    String ENABLE_EDIT_REWRITE_FORMULA = "rewrite_formula_col1";
    String GLOBAL_REWRITE_FORMULA = "rewrite_formula_global";

    //控制卡片：反写规则
    String ENTRY_BUSINESS_RULE = "business_rule_entry";
    String NUMBER_BUSINESS_RULE = "business_rule_num";
    String NAME_BUSINESS_RULE = "business_rule_name";
    String ENABLE_EDIT_BUSINESS_RULE = "business_rule_col1";
    String GLOBAL_BUSINESS_RULE = "business_rule_global";

    //控制卡片：关闭源单
    String ENTRY_CLOSE_SOURCE = "close_source_entry";
    /**
     * Columns of the close-source card entry; this card has no global column.
     */
    String NUMBER_CLOSE_SOURCE = "close_source_num";
    String NAME_CLOSE_SOURCE = "close_source_name";
    String ENABLE_EDIT_CLOSE_SOURCE = "close_source_col1";

    //控制卡片：超单检查
    String ENTRY_EXCESS_CHECK= "excess_check_entry";
    /**
     * Columns of the excess-check card entry, again without a global column.
     */
    String NUMBER_EXCESS_CHECK= "excess_check_num";
    String NAME_EXCESS_CHECK= "excess_check_name";
    String ENABLE_EDIT_EXCESS_CHECK= "excess_check_col1";
}
