/*
 * Builds design-time layout metadata (ap objects) for extension-control parameters, one set of
 * controls per parameter taken from the stored ExtControlParam. buildGlobalCondition returns a
 * flex panel holding one checkbox per parameter. buildMultiSelectContext returns a panel of rows,
 * each row a label cell followed by three checkbox columns. Every id and key is a fixed prefix
 * followed by the parameter key. ControlHelper builds runtime controls with the same strings, so
 * both classes must change together when a prefix changes.
 */
package kd.bos.designer.botp.extcontrol.helper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.designer.botp.extcontrol.common.ExtControlConstant;
import kd.bos.entity.botp.extcontrol.ExtControlParam;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;

/**
 * 扩展控制参数控件的元数据构造辅助类，动态构造控件ap
 */
public class ControlApHelper
        implements ExtControlConstant
{
    // 扩展参数控件ap构造对象
    private ExtControlParam extControlParam;

    /**
     * 构造方法，实例化对象，并赋值对应属性
     *
     * @param param 扩展参数构造对象
     */
    public ControlApHelper(ExtControlParam param)
    {
        // The param is only held here; its parameter list is read again each time a build method
        // runs.
        this.extControlParam = param;
    }

    /**
     * 动态构造全局条件复选框ap控件
     */
    public FlexPanelAp buildGlobalCondition()
    {
        // The panel key is fixed; an empty parameter list yields an empty panel.
        FlexPanelAp fpAp = new FlexPanelAp();
        fpAp.setKey("flex_global_condition");
        for (ExtControlParam.Param param : this.extControlParam.getParams())
        {
            FieldAp globalColAp = new FieldAp();
            // The field ap is added before it is configured; the panel keeps the reference, so the
            // setters below still reach it.
            fpAp.getItems().add(globalColAp);
            // The ap and its field share one id and key; a parameter keyed "a1" gives
            // "check_global_cola1" for both. That is the prefix ControlHelper.createControl
            // recognises.
            globalColAp.setId("check_global_col" +param.getKey());
            globalColAp.setKey("check_global_col" +param.getKey());
            globalColAp.setName(new LocaleString(param.getDesc()));
            globalColAp.setWidth(new LocaleString("120px"));
            globalColAp.setSectionMagnifier(true);
            Margin margin = new Margin();
            margin.setRight("10px");
            margin.setBottom("12px");
            Style style = new Style();
            style.setMargin(margin);
            globalColAp.setStyle(style);
            CheckBoxField globalCol = new CheckBoxField();
            globalColAp.setField(globalCol);
            globalCol.setId("check_global_col" +param.getKey());
            globalCol.setKey("check_global_col" +param.getKey());
            globalCol.setName(new LocaleString(param.getDesc()));
            globalCol.setDefValue(false);
            globalCol.setShowStyle(2);
        }
        return fpAp;
    }

    public FlexPanelAp buildMultiSelectContext()
    {
        FlexPanelAp fpAp = new FlexPanelAp();
        // Rows are added in parameter order, one row per parameter.
        fpAp.setKey("flex_multi_select_content");
        for (ExtControlParam.Param param : this.extControlParam.getParams()) {
            buildFlexPanelAp4SelectRow(fpAp, param);
        }
        return fpAp;
    }

    private void buildFlexPanelAp4SelectRow(FlexPanelAp flexMultiSelectContent, ExtControlParam.Param param)
    {
        // The row is added to the content panel and then filled; with no wrap and no shrink, its
        // four cells stay on one line.
        FlexPanelAp flexMultiSelectRow = new FlexPanelAp();
        flexMultiSelectRow.setId("flex_multi_select_row" +param.getKey());
        flexMultiSelectRow.setKey("flex_multi_select_row" +param.getKey());
        flexMultiSelectRow.setName(new LocaleString(flexMultiSelectRow.getKey()));
        flexMultiSelectRow.setWidth(new LocaleString("100%"));
        flexMultiSelectRow.setAlignItems("flex-start");
        flexMultiSelectRow.setJustifyContent("flex-start");
        flexMultiSelectRow.setWrap(false);
        flexMultiSelectRow.setShrink(0);
        flexMultiSelectContent.getItems().add(flexMultiSelectRow);
        buildFlexPanelAp4TableData(flexMultiSelectRow, param);
    }

    private void buildFlexPanelAp4TableData(FlexPanelAp flexMultiSelectRow, ExtControlParam.Param param) {
        // 表格基本信息
        FlexPanelAp flexTableData = buildTableDataAp(param);
        // Cells go into the row in the order label, col_1, col_2, col_3, and ControlHelper builds
        // its runtime cells in that same order.
        FlexPanelAp flexTableDataCol1 = buildTableDataColAp("flex_table_data_col_1", param, null);
        FlexPanelAp flexTableDataCol2 = buildTableDataColAp("flex_table_data_col_2", param, null);
        // 最后一列增加右边距
        Style style = new Style();
        Margin margin = new Margin();
        margin.setRight("16px");
        style.setMargin(margin);
        FlexPanelAp flexTableDataCol3 = buildTableDataColAp("flex_table_data_col_3", param, style);
        flexMultiSelectRow.getItems().add(flexTableData);
        flexMultiSelectRow.getItems().add(flexTableDataCol1);
        flexMultiSelectRow.getItems().add(flexTableDataCol2);
        flexMultiSelectRow.getItems().add(flexTableDataCol3);
    }

    private FlexPanelAp buildTableDataAp(ExtControlParam.Param param) {
        FlexPanelAp flexTableData = new FlexPanelAp();
        flexTableData.setId("flex_table_data"+param.getKey());
        flexTableData.setKey("flex_table_data"+param.getKey());
        flexTableData.setName(new LocaleString(flexTableData.getKey()));
        // The label cell takes 25% width and grows into leftover space, while each column cell has
        // a fixed 100px width and does not grow.
        flexTableData.setWidth(new LocaleString("25%"));
        flexTableData.setHeight(new LocaleString("32px"));
        Style style = new Style();
        Padding padding = new Padding();
        padding.setLeft("16px");
        style.setPadding(padding);
        flexTableData.setStyle(style);
        flexTableData.setAlignItems("center");
        flexTableData.setJustifyContent("flex-start");
        flexTableData.setGrow(1);
        flexTableData.setWrap(false);

        // The label shows the parameter description. Its key uses the prefix text_table_data,
        // which is distinct from the cell's flex_table_data key.
        LabelAp textTableDataAp = new LabelAp();
        textTableDataAp.setId("text_table_data"+param.getKey());
        textTableDataAp.setKey("text_table_data"+param.getKey());
        textTableDataAp.setName(new LocaleString(param.getDesc()));
        flexTableData.getItems().add(textTableDataAp);
        return flexTableData;
    }

    /**
     * Builds one column cell and its checkbox. A non-null style is applied to the cell panel, not
     * to the checkbox.
     */
    private FlexPanelAp buildTableDataColAp(String key, ExtControlParam.Param param, Style style) {
        FlexPanelAp flexTableDataColAp = new FlexPanelAp();
        flexTableDataColAp.setId(key+param.getKey());
        flexTableDataColAp.setKey(key+param.getKey());
        flexTableDataColAp.setName(new LocaleString(flexTableDataColAp.getKey()));
        flexTableDataColAp.setWidth(new LocaleString("100px"));
        flexTableDataColAp.setHeight(new LocaleString("32px"));
        if (style != null) {
            flexTableDataColAp.setStyle(style);
        }
        flexTableDataColAp.setGrow(0);
        flexTableDataColAp.setShrink(1);
        flexTableDataColAp.setOverflow("hidden");
        flexTableDataColAp.setJustifyContent("flex-start");
        flexTableDataColAp.setAlignItems("center");
        flexTableDataColAp.setWrap(true);

        FieldAp checkTableDataColAp = new FieldAp();
        // The cell panel, the inner field ap and the checkbox field all take the same id and key,
        // the column key plus the parameter key. ControlHelper binds a FieldEdit to exactly that
        // key.
        checkTableDataColAp.setId(key+param.getKey());
        checkTableDataColAp.setKey(key+param.getKey());
        checkTableDataColAp.setWidth(new LocaleString("100%"));
        checkTableDataColAp.setHeight(new LocaleString("32px"));
        checkTableDataColAp.setSectionMagnifier(true);
        checkTableDataColAp.setLabelWidth(new LocaleString("52"));
        // Every column checkbox gets this same fixed custom-style value.
        checkTableDataColAp.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiwqAvKiogXG4qIOagt+S+i1xuKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5Vcbiog5b2T5YmN5YWD57Sg55qEY2xhc3NOYW1l5L2/55SoIFwiJFwiIOS7o+abv++8jOS4jeaUr+aMgeiHquWumuS5ieWFg+e0oGNsYXNzTmFtZVxuKiDnm67liY3mj5DkvpvkuInkuKrmoLfmnb/vvIzmiZPlvIDms6jph4rljbPlj6/kvb/nlKhcbiog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S6XG4qIOWmgumcgOS9v+eUqOW5s+WPsOS4u+mimOiJsu+8jOWPr+S7peS9v+eUqCd0aGVtZUNvbG9yJ+adpeS7o+aMh1xuICovXG4vKipcbiog5b2T5YmN5YWD57Sg6IOM5pmv6aKc6Imy6Lef6ZqP5Li76aKY6ImyXG4qL1xuJCBkaXYge1xuICBqdXN0aWZ5LWNvbnRlbnQ6IGNlbnRlciAhaW1wb3J0YW50O1xuICBhbGlnbi1pdGVtczogZmxleC1zdGFydCAhaW1wb3J0YW50O1xufVxuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbsKgLyoqXG4qIOS/ruaUueW9k+WJjeWFg+e0oOiDjOaZr+minOiJslxuKi9cbi8qKlxuJCB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG7CoC8qKlxuKiDkv67mlLnlvZPliY3lhYPntKBob3ZlcuaViOaenFxuwqAgKi9cbi8qKlxuJDpob3ZlciB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG4vKipcbiAqIOS/ruaUueW9k+WJjeWFg+e0oOS4umRpduagh+etvuWtkOWFg+e0oFxuKi9cbi8qKlxuJCA+IGRpdiB7XG7CoGJhY2tncm91bmQ6cmVkO1xuwqB9XG4gKi9cbiJ9");
        Style cstyle = new Style();
        Margin margin = new Margin();
        margin.setLeft("8px");
        margin.setRight("30px");
        cstyle.setMargin(margin);
        checkTableDataColAp.setStyle(cstyle);

        CheckBoxField checkTableDataCol = new CheckBoxField();
        checkTableDataCol.setId(key+param.getKey());
        checkTableDataCol.setKey(key+param.getKey());
        // The caption is empty; the description appears only in the row's label cell.
        checkTableDataCol.setName(new LocaleString(""));
        checkTableDataCol.setDefValue(false);
        checkTableDataCol.setShowStyle(2);
        checkTableDataColAp.setField(checkTableDataCol);
        flexTableDataColAp.getItems().add(checkTableDataColAp);
        return flexTableDataColAp;
    }
}
