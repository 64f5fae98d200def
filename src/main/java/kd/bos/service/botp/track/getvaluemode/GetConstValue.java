/*
 * Supplies one fixed value for every row, ignoring the row model and any replacement callback.
 */
package kd.bos.service.botp.track.getvaluemode;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.formula.RowDataModel;

public class GetConstValue implements IGetValueMode{

	private Object constValue;
	
	public GetConstValue(Object constValue) {
		this.constValue = constValue;
	}
	
	@Override
	public Object getValue(RowDataModel rowDataModel) {
		return this.constValue;
	}

	@Override
	public Object getValue(RowDataModel rowDataModel, ReplaceVerValue replaceFunc) {
		return this.constValue;
	}

	/**
	 * A constant reads no fields, so it reports no variables; a new empty list is returned on each
	 * call.
	 */
	@Override
	public List<FieldVariable> getVars() {
		return new ArrayList<>();
	}

	/**
	 * There is nothing to prepare in batch, so both overloads report false.
	 */
	@Override
	public boolean batchPreCall(RowDataModel rowDataModel) {
		return false;
	}

	@Override
	public boolean batchPreCall(RowDataModel rowDataModel, ReplaceVerValue replaceFunc) {
		return false;
	}

}
