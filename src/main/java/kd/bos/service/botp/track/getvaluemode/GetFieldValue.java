/*
 * Reads one field path from each row and checks, at construction, that the path's first item names
 * a property of the bill type. getValue fetches the value by the full path and passes it through
 * the replacement callback, which lets callers substitute a value per row. The single resolved
 * variable is exposed through getVars, and batch preparation is a no-op that reports false.
 */
package kd.bos.service.botp.track.getvaluemode;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.exception.KDBizException;

public class GetFieldValue implements IGetValueMode{

	private BillEntityType mainType;
	
	private String fullPropName;
	
	private FieldVariable var;
	
	private List<FieldVariable> vars = new ArrayList<>();
	
	public GetFieldValue(BillEntityType mainType, String fullPropName) {
		this.mainType = mainType;
		this.fullPropName = fullPropName;
		compile();
	}
	 
	public String getFullPropName() {
		return fullPropName;
	}
	
	/**
	 * Looks up the first item of the split path. An unmatched "id" falls back to the primary key,
	 * and any other miss throws. A constructed instance therefore always holds exactly one
	 * variable.
	 */
	private void compile() {
		String[] keyItems = StringUtils.split(fullPropName, "\\.");
		IDataEntityProperty property = mainType.findProperty(keyItems[0]);					
		if(property==null && "id".equalsIgnoreCase(keyItems[0])) {
			property = mainType.getPrimaryKey();
		}
		if(property != null) {			
			var = new FieldVariable(fullPropName, keyItems, property);
			vars.add(var);
		} else {
			throw new KDBizException(String.format(ResManager.loadKDString("在单据(%1$s)上找不到字段(%2$s)", "GetFieldValue_2", 
					"bos-mservice-botp", new Object[0]), 
					mainType.getDisplayName().toString(), fullPropName));
		}
	}

	@Override
	public List<FieldVariable> getVars() {
		return this.vars;
	}
	
	
	@Override
	public Object getValue(RowDataModel rowDataModel) {
		// Passes an empty anonymous ReplaceVerValue, so replacement behaves as that type does by
		// default.
		return getValue(rowDataModel,new ReplaceVerValue() {
		});
	}

	@Override
	public boolean batchPreCall(RowDataModel rowDataModel) {	
		return false;
	}

	@Override
	public Object getValue(RowDataModel rowDataModel, ReplaceVerValue replaceFunc) {
		// The raw value is read first. The callback then receives the row, the path and that raw
		// value, and its result is what is returned.
		Object value = rowDataModel.getValue(fullPropName);	
		value = replaceFunc.replace(rowDataModel, fullPropName, value);		
		return value;
	}

	@Override
	public boolean batchPreCall(RowDataModel rowDataModel, ReplaceVerValue replaceFunc) {
		return false;
	}

}
