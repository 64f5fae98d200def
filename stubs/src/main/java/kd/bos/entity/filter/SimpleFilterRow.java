// Stand-in for the host platform's class: one row of a filter grid. fieldName is a field key
// (qty, or entryentity.qty); compareType is one of the operators FilterBuilder knows ("=", "<>",
// ">", ">=", "<", "<=", "like", "not like", "startswith", "endswith", "in", "not in", "is null",
// "is not null"); value is the text to compare with (comma-separated for "in"/"not in"); logic
// ("and" or "or", "and" when blank) joins this row to the next one; leftBracket/rightBracket hold
// only "(" or ")" characters.
package kd.bos.entity.filter;

import java.io.Serializable;

public class SimpleFilterRow implements Serializable {
    private static final long serialVersionUID = 1L;

    private String fieldName;
    private String compareType;
    private String value;
    private String logic;
    private String leftBracket;
    private String rightBracket;

    public SimpleFilterRow() {
    }

    public SimpleFilterRow(String fieldName, String compareType, String value) {
        this.fieldName = fieldName;
        this.compareType = compareType;
        this.value = value;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }
}
