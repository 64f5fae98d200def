/*
 * Provides a do-nothing base for value modes: both getValue overloads return null, batchPreCall
 * reports nothing queued, and getVars gives an empty list, so subclasses override only what they
 * need.
 */
package kd.bos.service.botp.convert.getvaluemode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.service.botp.convert.var.IVariableMode;

public class AbstractGetValueMode  implements IGetValueMode{

	@Override
	public Object getValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
		return null;
	}

	@Override
	public boolean batchPreCall(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
		return false;
	}

	@Override
	public Object getValue(Map<String, String> fldAlias, Row row) {
		return null;
	}

	@Override
	public List<IVariableMode> getVars() {
		// A new list on each call, so a caller adding to it changes nothing here.
		return new  ArrayList<IVariableMode>();
	}

}
