/*
 * Lists the extension-control model sections, each tagged with an integer type code, and maps a
 * code given as text back to its constant.
 */
package kd.bos.designer.botp.extcontrol.enums;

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
    BASE_INFO_WB(21),
    REWRITE_FORMULA_WB(22),
    BUSINESS_RULE_WB(23),
    CLOSE_SOURCE_WB(24),
    EXCESS_CHECK_WB(25)
    ;

    private int type;

    ExtControlModelEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public static ExtControlModelEnum searchByType(String type){
        for(ExtControlModelEnum value : ExtControlModelEnum.values()){
            // Compares the decimal text of each code with the argument, so "3" finds
            // BILLTYPE_MAPING while "03", " 3" or null match nothing and fall through to null.
            if(String.valueOf(value.getType()).equals(type))
                return value;
        }
        return null;
    }
}
