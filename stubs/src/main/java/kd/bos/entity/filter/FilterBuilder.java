// Stand-in for the host platform's class: turns a FilterCondition into one formula script in the
// formula engine's syntax (JEXL: ==, !=, &&, ||), with the rows' field keys as variables, so that
// the script can be evaluated against a row of the main type.
package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;

public class FilterBuilder {
    private final MainEntityType mainType;
    private final FilterCondition filterCondition;

    public FilterBuilder(MainEntityType mainType, FilterCondition filterCondition) {
        this.mainType = mainType;
        this.filterCondition = filterCondition;
    }

    /**
     * Element 0 is the whole condition as one formula, "" when it has no rows. Rows without a
     * field are skipped. A field that the main type lacks throws KDBizException with
     * BosErrorCode.fieldNotExist (arguments: the type's number, the field key); an unknown compare
     * type or a value that does not fit the field throws a KDBizException with the reason.
     */
    public String[] buildFilterScript() {
        StringBuilder script = new StringBuilder();
        SimpleFilterRow previous = null;
        List<SimpleFilterRow> rows = filterCondition == null ? new ArrayList<>() : filterCondition.getFilterRow();
        for (SimpleFilterRow row : rows) {
            if (row == null || row.getFieldName() == null || row.getFieldName().trim().isEmpty()) {
                continue;
            }
            if (previous != null) {
                script.append(isOr(previous.getLogic()) ? " || " : " && ");
            }
            script.append(keepOnly(row.getLeftBracket(), '('));
            script.append(buildRowScript(row));
            script.append(keepOnly(row.getRightBracket(), ')'));
            previous = row;
        }
        return new String[] { script.toString() };
    }

    private static boolean isOr(String logic) {
        return logic != null && ("or".equalsIgnoreCase(logic.trim()) || "||".equals(logic.trim()));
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

    private String buildRowScript(SimpleFilterRow row) {
        String field = row.getFieldName().trim();
        DynamicProperty prop = mainType == null ? null : RowDataModel.findProperty(mainType, field);
        if (prop == null) {
            throw new KDBizException(BosErrorCode.fieldNotExist, mainType == null ? "" : mainType.getName(), field);
        }
        String var = field;
        Class<?> valueType = prop.getPropertyType();
        if (prop instanceof DynamicComplexProperty) {
            // A reference field is compared by the id of the referenced object.
            var = field + ".id";
            valueType = null;
        }
        String compareType = row.getCompareType() == null ? ""
                : row.getCompareType().replaceAll("\\s+", "").toLowerCase(Locale.ROOT);
        String value = row.getValue();
        switch (compareType) {
        case "=":
        case "==":
            return var + " == " + literal(field, valueType, value);
        case "<>":
        case "!=":
            return var + " != " + literal(field, valueType, value);
        case ">":
        case ">=":
        case "<":
        case "<=":
            return var + " " + compareType + " " + literal(field, valueType, value);
        case "like":
            return var + " =~ " + quote(".*" + Pattern.quote(nonNull(value)) + ".*");
        case "notlike":
            return var + " !~ " + quote(".*" + Pattern.quote(nonNull(value)) + ".*");
        case "startswith":
            return var + " =^ " + quote(nonNull(value));
        case "endswith":
            return var + " =$ " + quote(nonNull(value));
        case "in":
        case "notin":
            List<String> parts = new ArrayList<>();
            for (String item : nonNull(value).split(",")) {
                parts.add(var + ("in".equals(compareType) ? " == " : " != ") + literal(field, valueType, item.trim()));
            }
            return "(" + String.join("in".equals(compareType) ? " || " : " && ", parts) + ")";
        case "isnull":
            return isText(valueType) ? "(" + var + " == null || " + var + " == '')" : var + " == null";
        case "isnotnull":
            return isText(valueType) ? "(" + var + " != null && " + var + " != '')" : var + " != null";
        default:
            throw new KDBizException(String.format("过滤条件中字段[%1$s]的比较方式[%2$s]不受支持", field, row.getCompareType()));
        }
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    private static boolean isText(Class<?> type) {
        return type == String.class;
    }

    private static boolean isNumber(Class<?> type) {
        return type != null && (Number.class.isAssignableFrom(type) || type == int.class || type == long.class
                || type == short.class || type == byte.class || type == double.class || type == float.class);
    }

    private static boolean isBoolean(Class<?> type) {
        return type == Boolean.class || type == boolean.class;
    }

    /** The value as a literal of the field's kind: a number, true/false, or a quoted text. */
    private static String literal(String field, Class<?> type, String value) {
        String text = value == null ? "" : value.trim();
        if (isBoolean(type)) {
            return String.valueOf("true".equalsIgnoreCase(text) || "1".equals(text));
        }
        if (isNumber(type) || (type == null && text.matches("-?\\d+(\\.\\d+)?"))) {
            try {
                return new BigDecimal(text).toPlainString();
            } catch (NumberFormatException e) {
                throw new KDBizException(String.format("过滤条件中字段[%1$s]的比较值[%2$s]不是数字", field, text));
            }
        }
        return quote(value == null ? "" : value);
    }

    private static String quote(String text) {
        return "'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }
}
