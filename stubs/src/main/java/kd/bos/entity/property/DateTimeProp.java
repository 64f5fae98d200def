// Stand-in for the host platform's class: a date and time field.
package kd.bos.entity.property;

import java.util.Date;

public class DateTimeProp extends FieldProp {
    private String relateDateTimeRange;

    public DateTimeProp() {
        setPropertyType(Date.class);
    }

    /** The key of the date range field this field belongs to, if any. */
    public String getRelateDateTimeRange() {
        return relateDateTimeRange;
    }

    public void setRelateDateTimeRange(String relateDateTimeRange) {
        this.relateDateTimeRange = relateDateTimeRange;
    }
}
