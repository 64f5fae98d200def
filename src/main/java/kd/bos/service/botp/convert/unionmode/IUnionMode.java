/*
 * Contract for turning several source rows into one target field value, plus a factory that picks
 * the combining implementation from a FieldSumType.
 */
package kd.bos.service.botp.convert.unionmode;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.FieldSumType;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;

public interface IUnionMode {

    IGetValueMode getValueMode();

    void setValueMode(IGetValueMode valueMode);

    /**
     * fldProperties maps field keys to their properties; sourceRows are the rows being merged into
     * one value.
     */
    Object getValue(Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows);

    boolean batchPreCall(Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows) ;

    /**
     * A null sumType makes the enum switch throw NullPointerException before any case is tried.
     */
    static IUnionMode create(FieldSumType sumType) {

        IUnionMode unionMode;
        switch (sumType) {

            case First:
                unionMode = new GetFirstValue();
                break;

            case Sum:
                unionMode = new GetSumValue();
                break;

            case Average:
                unionMode = new GetAverageValue();
                break;

            case Count:
                unionMode = new GetCountValue();
                break;

            case Max:
                unionMode = new GetMaxValue();
                break;

            case Min:
                unionMode = new GetMinValue();
                break;

            case Join:
                unionMode = new GetJoinValue();
                break;

            case Date_Max:
                unionMode = new GetDateMaxValue();
                break;

            case Date_Min:
                unionMode = new GetDateMinValue();
                break;

            // Any FieldSumType not listed above falls back to taking the first value.
            default:
                unionMode = new GetFirstValue();
                break;
        }

        return unionMode;
    }
}
