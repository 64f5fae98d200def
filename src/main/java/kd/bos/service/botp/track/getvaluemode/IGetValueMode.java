/*
 * Contract for per-row value sources, such as constants, fields or formulas, with an optional
 * batch pre-pass and a value-replacement callback.
 */
package kd.bos.service.botp.track.getvaluemode;

import java.util.List;

import kd.bos.entity.formula.RowDataModel;

public interface IGetValueMode {
	
	Object getValue(RowDataModel rowDataModel);
	
	boolean batchPreCall(RowDataModel rowDataModel);
	
	Object getValue(RowDataModel rowDataModel, ReplaceVerValue replaceFunc);
	
	boolean batchPreCall(RowDataModel rowDataModel, ReplaceVerValue replaceFunc);
	
	
	List<FieldVariable> getVars();
	
}
