/*
 * Names the keys shared by the convert-rule extension panel: the dynamic panel form number,
 * page-cache keys, form-parameter property keys and the control keys of its editable controls.
 * ExtControlDomain and ExtControlEditDomain store the expanded state under PAGECACHE_KEY_FLEX_SHOW
 * as a text value read with Boolean.parseBoolean, and pass DYNAMIC_PANEL_NUMBER to
 * ShowFormHelper.showExtControlFlex. On a tab change, PAGECACHEKEY_TAB_SELECT is written before
 * the panel is rebuilt and PAGECACHEKEY_TAB_SELECT_BEFORE after it. So while the rebuild runs, the
 * first holds the new tab and the second the previous one.
 */
package kd.bos.designer.botp.extcontrol.common;

public interface ExtControlConstant {
    //转换动态面板
    String DYNAMIC_PANEL_NUMBER = "botp_extclose_convertbase";
    //PAGE_CACHE.KEY:单据转换是否展开扩展弹性域
    String PAGECACHE_KEY_FLEX_SHOW = "PAGECACHE_KEY_FLEX_SHOW";

    //PAGE_CACHE.KEY:扩展弹性域，点击 tab 事件之前的弹性域
    String PAGECACHEKEY_TAB_SELECT_BEFORE = "tab_select_before";
    //PAGE_CACHE.KEY:扩展弹性域，点击 tab 事件
    String PAGECACHEKEY_TAB_SELECT = "tab_select";

    //表单参数配置:property.key:关系映射
    String FORMPARAMETER_CUSTOMPARAM_BILLTYPEMAPPING = "formparameter_customparam_billtypemapping";

    //表单参数配置:property.key:下推字段配置
    String FORMPARAMETER_CUSTOMPARAM_FIELDMAPPING = "formparameter_customparam_fieldmapping";

    //表单参数配置:property.key:字段必录校验
    String FORMPARAMETER_CUSTOMPARAM_MUSTINPUT_FIELDMAPPING = "formparameter_customparam_mustinput_fieldmapping";

    //表单参数配置:property.key:其他配置项
    //插件
    String FORMPARAMETER_CUSTOMPARAM_EXTENDPLUGIN = "formparameter_customparam_extendplugin";
    //转换规则
    String FORMPARAMETER_CUSTOMPARAM_BUSINESSRULE = "formparameter_customparam_businessrule";

    //可编辑字段key
    //弹性域:扩展功能
    String FLEX_EXTCLOSE = "flex_extclose";
    //按钮：展开/收起
    String BUTTON_DOWN_EXTCLOSE = "button_down_extclose";
    /**
     * In ExtControlEditDomain.clickExtControlButton this key opens the panel, while
     * BUTTON_DOWN_EXTCLOSE closes it.
     */
    String BUTTON_UP_EXTCLOSE = "button_up_extclose";
    //文本：扩展功能描述
    String TEXT_TITLE = "text_title";
    /**
     * Description text, paired with TEXT_TITLE above.
     */
    String TEXT_DESC = "text_desc";
    //是否展示全局条件
    String FLEX_GLOBAL_CONDITION = "flex_global_condition";
    /**
     * Check control of the global-condition row.
     */
    String CHECK_GLOBAL_COL = "check_global_col";
    //引单-单据/条件选择
    String FLEX_MULTI_SELECT_TITLE = "flex_multi_select_title";
    /**
     * Title row of the bill/condition table; the three COL keys below name its column cells and
     * their check boxes.
     */
    String FLEX_TABLE_TITLE = "flex_table_title";
    String FLEX_TABLE_TITLE_COL_1 = "flex_table_title_col_1";
    String FLEX_TABLE_TITLE_COL_2 = "flex_table_title_col_2";
    String FLEX_TABLE_TITLE_COL_3 = "flex_table_title_col_3";
    String TEXT_TABLE_TITLE_NUMBER = "text_table_title_number";
    String TEXT_TABLE_TITLE = "text_table_title";
    String CHECK_TABLE_TITLE_COL_1 = "check_table_title_col_1";
    String CHECK_TABLE_TITLE_COL_2 = "check_table_title_col_2";
    String CHECK_TABLE_TITLE_COL_3 = "check_table_title_col_3";
    //引单-单据/条件选择：内容
    String FLEX_MULTI_SELECT_CONTENT = "flex_multi_select_content";
    /**
     * Entry inside the multi-select content area; FLEX_MULTI_SELECT_ROW is the container of one of
     * its rows.
     */
    String FLEX_MULTI_SELECT_ENTRY = "flex_multi_select_entry";
    String FLEX_MULTI_SELECT_ROW = "flex_multi_select_row";
    //引单-字段扩展
    String FLEX_TABLE_DATA = "flex_table_data";
    /**
     * Column containers and check boxes of the field-extension data rows, matching the numbered
     * title columns.
     */
    String FLEX_TABLE_DATA_COL_1 = "flex_table_data_col_1";
    String FLEX_TABLE_DATA_COL_2 = "flex_table_data_col_2";
    String FLEX_TABLE_DATA_COL_3 = "flex_table_data_col_3";
    String TEXT_TABLE_DATA = "text_table_data";
    String CHECK_TABLE_DATA_COL_1 = "check_table_data_col_1";
    String CHECK_TABLE_DATA_COL_2 = "check_table_data_col_2";
    String CHECK_TABLE_DATA_COL_3 = "check_table_data_col_3";


}
