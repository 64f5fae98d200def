/*
 * Lists the rule-model sections that extension control can target, each with a numeric code, and
 * looks up a section from that code given as text.
 */
package kd.bos.entity.botp.extcontrol.enums;

/**
 * 前后规则扩展控制管理-规则模型
 */
public enum ExtControlModelEnum {
    BASE_INFO(1),
    LINK_ENTRY(2),
    BILLTYPE_MAPING(3),
    FIELD_MAPING(4),
    ATTACHMENT_MAPPING(5),
    BILL_GROUP(6),
    DATA_RANGE(7),
    BUSINESS_RULE(8),
    EXTEND_PLUGIN(9),
    ADVANCED_OPTION(10),
    BASE_INFO_WB(21)
    ,REWRITE_FORMULA_WB(22),
    BUSINESS_RULE_WB(23),
    CLOSE_SOURCE_WB(24),
    //超比例验证管理模型
    EXCESS_CHECK_WB(25)
    ;
    private int type;

    ExtControlModelEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * Matches the decimal text of each code exactly, so "21" yields BASE_INFO_WB, while null, "
     * 21" or an unused code such as "11" yields null.
     */
    public static ExtControlModelEnum searchByType(String type) {
        for (ExtControlModelEnum value : ExtControlModelEnum.values()) {
            if (String.valueOf(value.getType()).equals(type)) {
                return value;
            }
        }
        return null;
    }
}
