package kd.bos.service.botp.convert.compiler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.getvaluemode.GetConditionValue;
import kd.bos.service.botp.convert.getvaluemode.GetConstValue;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;
import kd.bos.service.botp.convert.var.IVariableMode;
import kd.bos.service.botp.convert.var.UnknowVariable;

/**
 * 转换规则条件（规则启用条件、数据范围）的编译器。
 * <p>
 * A condition is the rows of a filter grid and an expression over the source bill's fields, and,
 * for the data range, the filters and the expression a plug-in adds (BeforeBuildRowCondition).
 * A source row meets the condition when all of them hold. Compiling splits the condition in two
 * executers that both must return true:
 * <ul>
 * <li>the grid filter executer: the grid rows that are also given as QFilters
 * ({@link #getGridQFilters()}), which a source query may use to read fewer rows. Grid rows become
 * QFilters only when every row is joined by "and", and only rows on a stored column with a
 * compare type SQL can express;</li>
 * <li>the expression executer: every other grid row, the condition's expression and the
 * plug-in's expression. A condition without any of them is the constant true.</li>
 * </ul>
 * The plug-in's QFilters are only handed on through getGridQFilters: a row read from the
 * database is not checked against them again.
 */
public class CRConditionCompiler {

    /**
     * Resource project for every ResManager text in this class.
     */
    private static final String BOS_MSERVICE_BOTP = "bos-mservice-botp";

    /**
     * 规则上配置的条件
     */
    private CRCondition condition;

    /**
     * 插件追加的过滤条件
     */
    private List<QFilter> custQFilters = new ArrayList<>();

    /**
     * 插件追加的过滤表达式
     */
    private String custFilterExpression;

    /**
     * 插件给出的条件描述
     */
    private String custFilterDesc;

    /**
     * 条件本身的描述：规则条件的描述，或子条件的字段、比较符与值
     */
    private String defaultDesc;

    /**
     * Holds nothing until compile runs, not even the plug-in's filters; compile adds those.
     */
    private List<QFilter> gridQFilters = new ArrayList<>();

    /**
     * Before compile both executers are the constant true, so executeCondition passes every row.
     */
    private IGetValueMode gridFilterExecuter = new GetConstValue(Boolean.TRUE);

    private IGetValueMode expressionExecuter = new GetConstValue(Boolean.TRUE);

    private String gridFilterExpression = "";

    private String expression = "";

    private String fullExpression = "";

    /**
     * One entry per variable name; compile rebuilds the list.
     */
    private List<IVariableMode> vars = new ArrayList<>();

    /**
     * Stays empty until compileSubCondition runs; buildFailMessage then names the whole condition.
     */
    private List<CRConditionCompiler> subCondCompilers = new ArrayList<>();

    private BillEntityType mainType;

    /**
     * 规则条件（规则启用条件）
     */
    public CRConditionCompiler(CRCondition condition) {
        this(condition, null, null, null);
    }

    /**
     * 只有插件给出的条件，规则的数据范围不参与
     */
    public CRConditionCompiler(List<QFilter> custQFilters, String custFilterExpression, String custFilterDesc) {
        this(null, custQFilters, custFilterExpression, custFilterDesc);
    }

    /**
     * 规则的数据范围加上插件给出的条件
     */
    public CRConditionCompiler(CRCondition condition, List<QFilter> custQFilters, String custFilterExpression,
            String custFilterDesc) {
        this.condition = condition;
        // The plug-in's list is copied without its null entries, so later changes to the caller's
        // list are not seen.
        if (custQFilters != null) {
            for (QFilter filter : custQFilters) {
                if (filter != null) {
                    this.custQFilters.add(filter);
                }
            }
        }
        this.custFilterExpression = custFilterExpression;
        this.custFilterDesc = custFilterDesc;
        if (condition != null) {
            // A non-blank description wins over exprDesc. When both are blank, defaultDesc stays
            // null and describe shows the formula.
            if (condition.getDescription() != null && StringUtils.isNotBlank(condition.getDescription().toString())) {
                this.defaultDesc = condition.getDescription().toString();
            } else if (StringUtils.isNotBlank(condition.getExprDesc())) {
                this.defaultDesc = condition.getExprDesc();
            }
        }
    }

    public CRCondition getCondition() {
        return condition;
    }

    /**
     * QFilters for the source query: the grid rows that SQL can express, then the plug-in's
     * filters. Empty when the condition has none.
     */
    public List<QFilter> getGridQFilters() {
        return gridQFilters;
    }

    /**
     * True when a row meets the grid rows that are also given as QFilters.
     */
    public IGetValueMode getGridFilterExecuter() {
        return gridFilterExecuter;
    }

    /**
     * True when a row meets the rest of the condition; the constant true when there is no rest.
     */
    public IGetValueMode getExpressionExecuter() {
        return expressionExecuter;
    }

    /**
     * The formula of the expression executer, "" when it is the constant true.
     */
    public String getExpression() {
        return expression;
    }

    /**
     * The whole condition as one formula: "(grid rows) && (expression) && (plug-in expression)",
     * with only the parts that are set; "" when none is.
     */
    public String getFullExpression() {
        return fullExpression;
    }

    /**
     * The source fields the condition reads (each once).
     */
    public List<IVariableMode> getVars() {
        return vars;
    }

    /**
     * The parts of the condition that must each hold, compiled one by one by compileSubCondition:
     * every grid row (or the whole grid when its rows are joined by "or"), the expression and the
     * plug-in's expression.
     */
    public List<CRConditionCompiler> getSubCondCompilers() {
        return subCondCompilers;
    }

    public String getCustFilterDesc() {
        return custFilterDesc;
    }

    /**
     * The description a plug-in gives this condition; it names the condition in fail messages.
     */
    public void setCustFilterDesc(String custFilterDesc) {
        this.custFilterDesc = custFilterDesc;
    }

    /**
     * 编译条件：生成 QFilter、过滤执行器与表达式执行器。
     * A grid row or a variable on a field the source bill lacks throws KDBizException with
     * BosErrorCode.fieldNotExist (arguments: the source bill, the field key).
     */
    public void compile(SingleRuleContext ruleContext) {
        // The source bill type used by FilterBuilder, by the field lookup and by the fieldNotExist
        // message.
        this.mainType = ruleContext.getContext().getSourceMainType();
        // New lists, so compiling twice does not add filters or variables twice.
        gridQFilters = new ArrayList<>();
        vars = new ArrayList<>();

        // At most three parts: the grid rows left out of the QFilters, the condition's expression
        // and the plug-in's expression.
        List<String> exprParts = new ArrayList<>(3);
        List<String> fullParts = new ArrayList<>(3);
        String qFilterScript = "";

        List<SimpleFilterRow> rows = getFilterRows();
        if (!rows.isEmpty()) {
            // Builds the whole grid first, so a field the bill lacks fails here for every row.
            String gridScript = new FilterBuilder(mainType, condition.getFilterCondition()).buildFilterScript()[0];
            if (StringUtils.isNotBlank(gridScript)) {
                fullParts.add(gridScript);
            }
            // Rows can be split only when all are joined by "and". With any "or", taking one row
            // out of the formula would change its meaning, so the grid then gives no QFilters.
            if (isAllAnd(rows)) {
                List<SimpleFilterRow> qFilterRows = new ArrayList<>(rows.size());
                List<SimpleFilterRow> restRows = new ArrayList<>(rows.size());
                for (SimpleFilterRow row : rows) {
                    QFilter qFilter = buildQFilter(row);
                    // A row with no QFilter stays in the expression formula.
                    if (qFilter == null) {
                        restRows.add(row);
                    } else {
                        gridQFilters.add(qFilter);
                        qFilterRows.add(row);
                    }
                }
                // The QFilter rows are also kept as a formula, so the grid filter executer still
                // checks them in memory.
                qFilterScript = buildScript(qFilterRows);
                // Rebuilt without brackets; this is valid only because every row is joined by
                // "and".
                String restScript = buildScript(restRows);
                if (StringUtils.isNotBlank(restScript)) {
                    exprParts.add(restScript);
                }
            } else if (StringUtils.isNotBlank(gridScript)) {
                exprParts.add(gridScript);
            }
        }
        // The expression is trimmed and goes into both the expression and the full formula.
        if (condition != null && StringUtils.isNotBlank(condition.getExpression())) {
            exprParts.add(condition.getExpression().trim());
            fullParts.add(condition.getExpression().trim());
        }
        if (StringUtils.isNotBlank(custFilterExpression)) {
            exprParts.add(custFilterExpression.trim());
            fullParts.add(custFilterExpression.trim());
        }
        // The plug-in's filters come after the grid's own and get no formula in either executer.
        gridQFilters.addAll(custQFilters);

        gridFilterExpression = qFilterScript;
        expression = joinParts(exprParts);
        fullExpression = joinParts(fullParts);

        // A blank formula becomes the constant true, so no formula is compiled for nothing.
        gridFilterExecuter = StringUtils.isBlank(gridFilterExpression) ? new GetConstValue(Boolean.TRUE)
                : new GetConditionValue(ruleContext, gridFilterExpression);
        expressionExecuter = StringUtils.isBlank(expression) ? new GetConstValue(Boolean.TRUE)
                : new GetConditionValue(ruleContext, expression);

        // Keeps first-seen order: the grid executer's variables come first, and a name used by
        // both executers is kept once.
        Map<String, IVariableMode> allVars = new LinkedHashMap<>();
        addVars(allVars, gridFilterExecuter.getVars());
        addVars(allVars, expressionExecuter.getVars());
        vars.addAll(allVars.values());
    }

    private void addVars(Map<String, IVariableMode> allVars, List<IVariableMode> executerVars) {
        for (IVariableMode var : executerVars) {
            // A variable on a field the source bill lacks ends compiling here.
            if (var instanceof UnknowVariable) {
                throw new KDBizException(BosErrorCode.fieldNotExist, new Object[] {mainType.getName(), var.getVar()});
            }
            if (!allVars.containsKey(var.getVar())) {
                allVars.put(var.getVar(), var);
            }
        }
    }

    /**
     * 编译子条件：把条件拆为必须同时成立的各个部分，分别编译，用于描述与报告不满足的部分。
     * Call after compile.
     */
    public void compileSubCondition(SingleRuleContext ruleContext) {
        // Rebuilt on each call.
        subCondCompilers = new ArrayList<>();
        List<SimpleFilterRow> rows = getFilterRows();
        if (!rows.isEmpty()) {
            if (isAllAnd(rows)) {
                for (SimpleFilterRow row : rows) {
                    // Each row becomes its own condition without brackets, so every failing row
                    // can be reported alone.
                    List<SimpleFilterRow> oneRow = new ArrayList<>(1);
                    oneRow.add(row);
                    CRCondition rowCondition = new CRCondition();
                    rowCondition.setFilterCondition(toFilterCondition(oneRow));
                    CRConditionCompiler subCompiler = new CRConditionCompiler(rowCondition);
                    // The caption comes from mainType, which compile sets; before compile the
                    // field key is shown instead.
                    subCompiler.defaultDesc = describeRow(row);
                    subCondCompilers.add(subCompiler);
                }
            } else {
                // Rows joined by "or" cannot fail one by one, so the whole grid is one part,
                // described with its logic words and brackets.
                CRCondition gridCondition = new CRCondition();
                gridCondition.setFilterCondition(condition.getFilterCondition());
                CRConditionCompiler subCompiler = new CRConditionCompiler(gridCondition);
                subCompiler.defaultDesc = describeRows(rows);
                subCondCompilers.add(subCompiler);
            }
        }
        if (condition != null && StringUtils.isNotBlank(condition.getExpression())) {
            // The expression goes in through the plug-in expression argument. Its description is
            // exprDesc, or else the expression itself.
            CRConditionCompiler subCompiler = new CRConditionCompiler(null, null, condition.getExpression(), null);
            subCompiler.defaultDesc = StringUtils.isNotBlank(condition.getExprDesc()) ? condition.getExprDesc()
                    : condition.getExpression();
            subCondCompilers.add(subCompiler);
        }
        // The plug-in's QFilters never become a part; only its expression does.
        if (StringUtils.isNotBlank(custFilterExpression)) {
            CRConditionCompiler subCompiler = new CRConditionCompiler(null, null, custFilterExpression,
                    custFilterDesc);
            subCondCompilers.add(subCompiler);
        }
        // Compiled only after the list is complete, all with the same rule context.
        for (CRConditionCompiler subCompiler : subCondCompilers) {
            subCompiler.compile(ruleContext);
        }
    }

    /**
     * True when the query row meets the whole condition (both executers).
     */
    public boolean executeCondition(Map<String, String> fldAlias, Row row) {
        // The expression executer is not run when the grid filter already fails.
        return isTrue(gridFilterExecuter.getValue(fldAlias, row))
                && isTrue(expressionExecuter.getValue(fldAlias, row));
    }

    /**
     * True when the loaded source row meets the whole condition (both executers).
     */
    public boolean executeCondition(Map<String, DynamicProperty> fldProperties, DynamicObject row) {
        return isTrue(gridFilterExecuter.getValue(fldProperties, row))
                && isTrue(expressionExecuter.getValue(fldProperties, row));
    }

    /**
     * The message for a query row that does not meet the condition: the parts it fails, each by
     * its description (a plug-in's description first, then the designer's), and with outFormula
     * also by its formula.
     */
    public String buildFailMessage(Map<String, String> fldAlias, Row row, boolean outFormula) {
        // Each part is checked alone; only the parts that fail are named.
        List<CRConditionCompiler> failed = new ArrayList<>();
        for (CRConditionCompiler subCompiler : subCondCompilers) {
            if (!subCompiler.executeCondition(fldAlias, row)) {
                failed.add(subCompiler);
            }
        }
        return buildFailMessage(failed, outFormula);
    }

    /**
     * The message for a loaded source row that does not meet the condition, as for a query row.
     */
    public String buildFailMessage(Map<String, DynamicProperty> fldProperties, DynamicObject row,
            boolean outFormula) {
        List<CRConditionCompiler> failed = new ArrayList<>();
        for (CRConditionCompiler subCompiler : subCondCompilers) {
            if (!subCompiler.executeCondition(fldProperties, row)) {
                failed.add(subCompiler);
            }
        }
        return buildFailMessage(failed, outFormula);
    }

    private String buildFailMessage(List<CRConditionCompiler> failed, boolean outFormula) {
        List<String> descs = new ArrayList<>();
        // Without sub-conditions (or when none of them fails alone) the whole condition is named.
        if (failed.isEmpty()) {
            failed.add(this);
        }
        for (CRConditionCompiler item : failed) {
            String desc = item.describe(outFormula);
            // Blank and repeated descriptions are dropped.
            if (StringUtils.isNotBlank(desc) && !descs.contains(desc)) {
                descs.add(desc);
            }
        }
        // The designer's description of the whole condition names it when a part is reported.
        String conditionDesc = StringUtils.isNotBlank(custFilterDesc) ? custFilterDesc : defaultDesc;
        // Keeps the name from appearing twice. For example, when the only description is "Range
        // A（…）" and the condition is "Range A", the bracketed "[Range A]" is left out.
        if (StringUtils.isNotBlank(conditionDesc) && descs.size() == 1 && descs.get(0).startsWith(conditionDesc)) {
            conditionDesc = null;
        }
        // Without any description the generic message is used.
        if (descs.isEmpty()) {
            return ResManager.loadKDString("源单数据不满足转换规则的数据范围", "CRConditionCompiler_0", BOS_MSERVICE_BOTP);
        }
        if (StringUtils.isNotBlank(conditionDesc)) {
            return String.format(ResManager.loadKDString("源单数据不满足转换规则的数据范围[%1$s]：%2$s",
                    "CRConditionCompiler_4", BOS_MSERVICE_BOTP), conditionDesc, StringUtils.join(descs, "；"));
        }
        return String.format(ResManager.loadKDString("源单数据不满足转换规则的数据范围：%s", "CRConditionCompiler_1",
                BOS_MSERVICE_BOTP), StringUtils.join(descs, "；"));
    }

    private String describe(boolean outFormula) {
        // The plug-in's description comes before the designer's; when both are blank, the formula
        // itself is the description.
        String desc = StringUtils.isNotBlank(custFilterDesc) ? custFilterDesc : defaultDesc;
        if (StringUtils.isBlank(desc)) {
            return fullExpression;
        }
        // With outFormula, "Qty > 5" becomes "Qty > 5（F）", where F is fullExpression; the formula
        // is not repeated when it equals the description.
        if (outFormula && StringUtils.isNotBlank(fullExpression) && !desc.equals(fullExpression)) {
            return desc + "（" + fullExpression + "）";
        }
        return desc;
    }

    private static boolean isTrue(Object value) {
        return GetConditionValue.toBoolean(value);
    }

    private List<SimpleFilterRow> getFilterRows() {
        List<SimpleFilterRow> rows = new ArrayList<>();
        // No grid gives an empty list, and every grid branch is then skipped.
        if (condition == null || condition.getFilterCondition() == null) {
            return rows;
        }
        for (SimpleFilterRow row : condition.getFilterCondition().getFilterRow()) {
            // Null rows and rows without a field are skipped, so their logic is not looked at
            // either.
            if (row != null && StringUtils.isNotBlank(row.getFieldName())) {
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * True when each row is joined to the next by "and" (a blank logic is "and"); brackets then do
     * not change the meaning.
     */
    private static boolean isAllAnd(List<SimpleFilterRow> rows) {
        // The last row's logic is ignored, since no row follows it. Only "or" (any case) and "||"
        // count as "or"; null or any other value counts as "and".
        for (int i = 0; i < rows.size() - 1; i++) {
            String logic = rows.get(i).getLogic();
            if (logic != null && ("or".equalsIgnoreCase(logic.trim()) || "||".equals(logic.trim()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The rows (all joined by "and") without their brackets, as a grid of their own.
     */
    private static FilterCondition toFilterCondition(List<SimpleFilterRow> rows) {
        FilterCondition filterCondition = new FilterCondition();
        for (SimpleFilterRow row : rows) {
            // Copies, so the designer's rows keep their own brackets and logic.
            SimpleFilterRow copy = new SimpleFilterRow(row.getFieldName(), row.getCompareType(), row.getValue());
            // Forcing "and" keeps the meaning only when the rows were already all joined by "and".
            copy.setLogic("and");
            filterCondition.getFilterRow().add(copy);
        }
        return filterCondition;
    }

    private String buildScript(List<SimpleFilterRow> rows) {
        // Empty input gives "" without calling FilterBuilder.
        if (rows.isEmpty()) {
            return "";
        }
        return new FilterBuilder(mainType, toFilterCondition(rows)).buildFilterScript()[0];
    }

    /**
     * ["a"] gives "a"; ["a", "b"] gives "(a) && (b)". The brackets keep an "||" inside a part from
     * joining the other parts.
     */
    private static String joinParts(List<String> parts) {
        if (parts.isEmpty()) {
            return "";
        }
        if (parts.size() == 1) {
            return parts.get(0);
        }
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0) {
                sb.append(" && ");
            }
            sb.append('(').append(part).append(')');
        }
        return sb.toString();
    }

    private String describeRow(SimpleFilterRow row) {
        String field = row.getFieldName().trim();
        DynamicProperty prop = mainType == null ? null : RowDataModel.findProperty(mainType, field);
        String caption = prop != null && prop.getDisplayName() != null
                && StringUtils.isNotBlank(prop.getDisplayName().toString()) ? prop.getDisplayName().toString() : field;
        StringBuilder sb = new StringBuilder(caption);
        if (StringUtils.isNotBlank(row.getCompareType())) {
            sb.append(' ').append(row.getCompareType().trim());
        }
        if (StringUtils.isNotBlank(row.getValue())) {
            sb.append(' ').append(row.getValue().trim());
        }
        return sb.toString();
    }

    private String describeRows(List<SimpleFilterRow> rows) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            if (i > 0) {
                // A row's logic joins it to the row after it, so the word in front of row i comes
                // from row i - 1.
                String logic = rows.get(i - 1).getLogic();
                sb.append(logic != null && ("or".equalsIgnoreCase(logic.trim()) || "||".equals(logic.trim()))
                        ? ResManager.loadKDString(" 或 ", "CRConditionCompiler_2", BOS_MSERVICE_BOTP)
                        : ResManager.loadKDString(" 并且 ", "CRConditionCompiler_3", BOS_MSERVICE_BOTP));
            }
            // Only the bracket character itself is kept; for example, " ((" becomes "((".
            sb.append(keepOnly(row.getLeftBracket(), '(')).append(describeRow(row))
                    .append(keepOnly(row.getRightBracket(), ')'));
        }
        return sb.toString();
    }

    private static String keepOnly(String brackets, char bracket) {
        StringBuilder sb = new StringBuilder();
        if (brackets != null) {
            for (char c : brackets.toCharArray()) {
                if (c == bracket) {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- grid row -> QFilter

    /**
     * The QFilter of one grid row, or null when the row's field is not a stored column or its
     * compare type or value cannot be written in SQL. Negations let null pass as the formula
     * does ("qty != 5" holds for a null qty).
     */
    private QFilter buildQFilter(SimpleFilterRow row) {
        String field = row.getFieldName().trim();
        DynamicProperty prop = RowDataModel.findProperty(mainType, field);
        if (prop == null || !isStoredColumn(prop)) {
            return null;
        }
        // A reference field is compared by its referenced primary key, so its value is parsed as
        // the key's type.
        Class<?> valueType = prop instanceof DynamicComplexProperty ? refIdType((DynamicComplexProperty) prop)
                : prop.getPropertyType();
        if (valueType == null) {
            return null;
        }
        boolean isText = valueType == String.class;
        // Spaces are removed and the text is lower-cased, so "Not Like" becomes "notlike" and "is
        // null" becomes "isnull".
        String compareType = row.getCompareType() == null ? ""
                : row.getCompareType().replaceAll("\\s+", "").toLowerCase(Locale.ROOT);
        String text = row.getValue() == null ? "" : row.getValue();
        switch (compareType) {
        case "=":
        case "==": {
            Object value = toValue(valueType, text);
            return value == null ? null : new QFilter(field, "=", value);
        }
        case "<>":
        case "!=": {
            Object value = toValue(valueType, text);
            return value == null ? null : new QFilter(field, "is null", null).or(new QFilter(field, "!=", value));
        }
        case ">":
        case ">=":
        case "<":
        case "<=": {
            // Text never gets a range QFilter; such rows stay in the formula.
            if (isText) {
                return null;
            }
            Object value = toValue(valueType, text);
            return value == null ? null : new QFilter(field, compareType, value);
        }
        case "like":
        case "notlike":
        case "startswith":
        case "endswith": {
            // In SQL LIKE, "%" and "_" are wildcards, so text containing them stays in the
            // formula. For example, startswith "AB" gives "AB%".
            if (!isText || text.contains("%") || text.contains("_")) {
                return null;
            }
            if ("notlike".equals(compareType)) {
                return new QFilter(field, "is null", null).or(new QFilter(field, "not like", "%" + text + "%"));
            }
            String pattern = "startswith".equals(compareType) ? text + "%"
                    : "endswith".equals(compareType) ? "%" + text : "%" + text + "%";
            return new QFilter(field, "like", pattern);
        }
        case "in":
        case "notin": {
            List<Object> values = new ArrayList<>();
            // The items are comma separated and trimmed. For example, "1, 2,3" on a Long field
            // gives [1, 2, 3]; one item that does not fit leaves the whole row to the formula.
            for (String item : text.split(",")) {
                Object value = toValue(valueType, item.trim());
                if (value == null) {
                    return null;
                }
                values.add(value);
            }
            if ("in".equals(compareType)) {
                return new QFilter(field, "in", values);
            }
            return new QFilter(field, "is null", null).or(new QFilter(field, "not in", values));
        }
        case "isnull":
            // For text, an empty string counts as null, and isnotnull excludes it.
            return isText ? new QFilter(field, "is null", null).or(new QFilter(field, "=", ""))
                    : new QFilter(field, "is null", null);
        case "isnotnull":
            return isText ? new QFilter(field, "is not null", null).and(new QFilter(field, "!=", ""))
                    : new QFilter(field, "is not null", null);
        // Any other compare type stays in the formula.
        default:
            return null;
        }
    }

    /**
     * A simple or reference property with a column in a table of the bill (or of the data it
     * references).
     */
    private static boolean isStoredColumn(DynamicProperty prop) {
        if (!(prop instanceof DynamicSimpleProperty || prop instanceof DynamicComplexProperty)) {
            return false;
        }
        // A property without an alias, or one ignored by the database, has no column.
        if (StringUtils.isBlank(prop.getAlias()) || prop.isDbIgnore()) {
            return false;
        }
        IDataEntityType parent = prop.getParent();
        // The owning entity must also have an alias.
        return parent instanceof EntityType && StringUtils.isNotBlank(parent.getAlias());
    }

    private static Class<?> refIdType(DynamicComplexProperty prop) {
        IDataEntityType refType = prop.getComplexType();
        // A referenced type without a primary key gives no value type, so the row stays in the
        // formula.
        if (refType == null || refType.getPrimaryKey() == null) {
            return null;
        }
        IDataEntityProperty pk = refType.getPrimaryKey();
        return pk.getPropertyType();
    }

    /**
     * The text as a value of the column's type; null when it does not fit or the type is not one
     * a QFilter is built for (dates stay in the formula).
     */
    private static Object toValue(Class<?> type, String text) {
        String value = text == null ? "" : text.trim();
        try {
            if (type == String.class) {
                // Text is returned untrimmed, so leading and trailing spaces are part of the
                // match; numbers are trimmed.
                return text == null ? "" : text;
            } else if (type == Long.class || type == long.class) {
                // "5.0" gives 5; "5.5" (ArithmeticException) and "" (NumberFormatException) both
                // give null.
                return new BigDecimal(value).longValueExact();
            } else if (type == Integer.class || type == int.class) {
                return new BigDecimal(value).intValueExact();
            } else if (type == BigDecimal.class || Number.class.isAssignableFrom(type) || type == double.class
                    || type == float.class) {
                return new BigDecimal(value);
            } else if (type == Boolean.class || type == boolean.class) {
                // Never null: only "true" (any case) and "1" give true, and every other text gives
                // false.
                return "true".equalsIgnoreCase(value) || "1".equals(value);
            } else if (Date.class.isAssignableFrom(type)) {
                return null;
            }
        } catch (ArithmeticException | NumberFormatException e) {
            return null;
        }
        return null;
    }
}
