/*
 * Fills one existing target bill from the selected source rows during a draw conversion, then
 * checks the result against the conversion rule. The target entity comes from DrawArgs, and any
 * entries it asks to clear are emptied first. DrawDataModel then loads the source data into the
 * target between beginInit and endInit. After that, main organization and bill type are validated
 * and the head is wrapped as a non-new ExtendedDataEntity for later actions. initVar fills the
 * fields that checkMainOrg and checkBillType read, so it must run at the start of doAction.
 */
package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.BillTypeMapParser;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;
import kd.bos.service.botp.convert.group.SourceRowsGroup;
import kd.bos.service.botp.convert.group.SourceRowsGroupKey;
import kd.bos.service.botp.convert.mapping.IMappingField;
import kd.bos.service.business.datamodel.DrawDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CreateTargetBillDrawAction extends AbstractConvertAction {
	
	private static final String BOS_MSERVICE_OPERATION = "bos-mservice-botp";
	
	private DrawDataModel modelProxy;
	private LinkEntityMap linkEntityMap;
	
	private BillEntityType mainType = null;
	private IMappingField mappingMainOrg = null;
	private MainOrgProp mainOrgProp = null;
	
	private IMappingField mappingBillType = null;
	private BillTypeProp billTypeProp = null;
	private IGetValueMode srcBillTypeReader = null;
	
	private BillTypeMapParser billTypeMapParser = null;
	
	/**
	 * Caches rule and target metadata for the checks. mainOrgProp stays null when the target type
	 * declares no main org. billTypeProp is the first BillTypeProp found, or null if there is
	 * none. A null in either field makes the matching check return at once.
	 */
	private void initVar() {
		
		modelProxy = this.getModelProxy();
		linkEntityMap = ruleContext.getRuleCompiler().getLinkEntityMap();
		
		mainType = context.getTargetMainType();
		
		mappingMainOrg = linkEntityMap.getMappingMainOrg();
		if (StringUtils.isNotBlank(mainType.getMainOrg())) {
			mainOrgProp = (MainOrgProp)mainType.getProperty(mainType.getMainOrg());
		}
		
		mappingBillType = linkEntityMap.getMappingBillType();
		srcBillTypeReader = linkEntityMap.getSrcBillTypeReader();
		
		for (IDataEntityProperty property : mainType.getProperties()) {
			if (property instanceof BillTypeProp) {
				billTypeProp = (BillTypeProp)property;
				break;
			}
		}
		
		billTypeMapParser = new BillTypeMapParser();
	}
	
	public CreateTargetBillDrawAction(ConvertContext context, ConvertResultManager resultManager) {
		super(context, resultManager);
	}
	
	@Override
	protected void doAction() {
		super.doAction();

		//获取源单信息
		initVar();
		SourceRowsGroup group = linkEntityMap.getSourceRowsGroup();
		
		//组装新的扩展实体
		ExtendedDataEntitySet targetExtSet  = new ExtendedDataEntitySet();
		int dataEntityIndex = 0;
		
		List<ExtendedDataEntity> headExtEntitys  = new ArrayList<ExtendedDataEntity>();
		
		//初始化模型代理
		modelProxy.beginInit();
		
		//判断是否合并成1张单
		if(group.getChildGroupList().size()>1) {
			// Each child group corresponds to one target bill, and a draw fills exactly one
			// existing bill, so more than one group cannot be merged.
			throw new KDBizException(ResManager.loadKDString("所选源单不满足单据转换规则中的分单策略，不能合并生成1张目标单，请重新选择源单。", "CreateTargetBillDrawAction_0", BOS_MSERVICE_OPERATION, new Object[0]));
		}
		// Relies on the group having at least one child.
		SourceRowsGroup srcBillGroup = group.getChildGroupList().get(0);
		SourceRowsGroupKey srcBillGroupKey = srcBillGroup.getGroupKey();
		
		//使用模型代理进行选单
		DynamicObject headObj = ((DrawArgs)context.getInputArgs()).getTargetDataEntity((List<Object> objs, IDataEntityType dt) -> {
			return BusinessDataReader.loadRefence(objs, dt);
		});
		// Clearing must happen before draw, since clearing afterwards would also remove the rows
		// the draw adds.
		coverEntryRows(headObj);
		modelProxy.draw(headObj);
		modelProxy.forceClearNoDataRow(); //清空无数据的孤行数据
		
		//主业务组织检查
		checkMainOrg(srcBillGroup.getSourceRows());
		
		//单据类型检查
		checkBillType(srcBillGroup.getSourceRows());
		
		//封装
		ExtendedDataEntity headExtEntity = new ExtendedDataEntity(headObj, dataEntityIndex, 0);
		// Later conversion steps read these keys; isNewEntity is false because the draw fills an
		// existing bill rather than creating one.
		headExtEntity.setValue("ConvertSource", srcBillGroup.getSourceRows());
		headExtEntity.setValue("isNewEntity", Boolean.FALSE);
		headExtEntity.setValue("SourceRowsGroupKey", srcBillGroupKey);
		headExtEntitys.add(headExtEntity);
		
		//结束初始化模型代理
		modelProxy.endInit();
		
		//放入集合
		targetExtSet.AddExtendedDataEntities(mainType.getName(), headExtEntitys);
		setTargetExtendedDataEntities(targetExtSet);
	}
	
	/**
	 * Returns silently when the target has no main org, there is no org mapping, or the model
	 * holds no org. Otherwise it records the org id as a rule variable and compares it with the
	 * mapped org. A null or 0 mapped id imposes no constraint. For example, if the model org is
	 * 100 and the mapping yields 200, and 200 loads, the method throws with org 100's name. If the
	 * mapping yields 0, it passes.
	 */
	private void checkMainOrg(List<DynamicObject> sourceRows) {
		if(mainOrgProp == null) {
			return ;
		}
		if(mappingMainOrg == null) {
			return ;
		}
		DynamicObject org = (DynamicObject)modelProxy.getValue(mainOrgProp.getName());
		if(org == null) {
			return ;
		}
		//当前组织ID，存储到全局变量中
		context.getOption().setVariableValue("botp_firstrelationorgid",
				String.valueOf(org.getPkValue()));
		// calcMapValue must return a Long or null here, or the cast fails.
		Long calcOrgId = (Long)mappingMainOrg.calcMapValue(linkEntityMap.getSrcFldPropertys(), sourceRows);
		if (calcOrgId != null && Long.compare(0,calcOrgId) != 0
				&& Long.compare(calcOrgId, (Long) org.getPkValue()) != 0) {
			Map<Object, DynamicObject> calcOrgs = BusinessDataReader.loadFromCache(new Object[] { calcOrgId },
					mainOrgProp.getDynamicComplexPropertyType());
			// A mapped id that loads nothing is not reported as an error.
			if (!calcOrgs.isEmpty()) {
				// Uses the org's name for the message and falls back to its number when the name
				// is null.
				String currOrgName = org.get("name") != null ? org.get("name").toString() : org.getString("number");
				String errMsg = String.format(ResManager.loadKDString("所选源单不允许生成【%s】的单据", "CreateTargetBillDrawAction_1", BOS_MSERVICE_OPERATION, new Object[0]),
						currOrgName);
				throw new KDBizException(errMsg);
			}
		}
	}

	/**
	 * Takes one of two paths. If the model has no bill type yet, it only checks that the mapped id
	 * is one of the target's bill types, then returns. Otherwise it checks the mapped id against
	 * the model value and then applies the rule's bill type map policy.
	 */
	private void checkBillType(List<DynamicObject> sourceRows) {
		if(billTypeProp == null) {
			return ;
		}
		
		DynamicObject billTypeObj = (DynamicObject)modelProxy.getValue(billTypeProp.getName());
		if (billTypeObj == null) {
			//根据字段映射公式，计算出来的单据类型值校验
			if(mappingBillType != null) {
				// Holds the target entity's bill types, keyed by id.
				Map<Object, DynamicObject> targetBillTypeObjs = loadBillTypeObjs();
				Long billTypeId = (Long)mappingBillType.calcMapValue(linkEntityMap.getSrcFldPropertys(), sourceRows);
				if(billTypeId != null && !targetBillTypeObjs.containsKey(billTypeId)) {
					String failMessage = String.format(ResManager.loadKDString("计算公式算出的单据类型Id【%s】无效", "CreateTargetBillDrawAction_7", BOS_MSERVICE_OPERATION, new Object[0]),billTypeId.toString());
					// Narrows the message: if the id is a real bill type, it is reported as not
					// belonging to the target rather than as invalid.
					Object[] objs = BusinessDataReader.load(new Object[] {billTypeId}, billTypeProp.getDynamicComplexPropertyType());
					if(objs != null && objs.length > 0) {	//单据类型存在，说明单据类型不属于目标单上单据类型
						DynamicObject obj = (DynamicObject)objs[0];
						failMessage = String.format(ResManager.loadKDString("计算公式算出的单据类型【%s】，不属于目标单，不能给字段赋值", "CreateTargetBillDrawAction_8", BOS_MSERVICE_OPERATION, new Object[0]),obj.get("name").toString());
					}
					throw new KDBizException(failMessage);
				}
			}
			return ;
		}
		String currTypeName = billTypeObj.get("name") != null ? billTypeObj.get("name").toString() : billTypeObj.getString("number");

		if(mappingBillType != null) {
			//获取单据类型字段映射计算结果
			Long billTypeId = (Long)mappingBillType.calcMapValue(linkEntityMap.getSrcFldPropertys(), sourceRows);
			// A null or 0 mapped id imposes no constraint; any other id must equal the model's
			// bill type.
			if(billTypeId != null && Long.compare(billTypeId,0) != 0
					&& Long.compare(billTypeId,(Long)billTypeObj.getPkValue()) != 0) {
				throw new KDBizException(String.format(ResManager.loadKDString("所选源单，根据字段值计算公式，不能生成【%s】的单据", "CreateTargetBillDrawAction_2", BOS_MSERVICE_OPERATION, new Object[0]),currTypeName));
			}
		}
		
		//获取源单单据类型
		Long srcBillTypeId =(Long)srcBillTypeReader.getValue(linkEntityMap.getSrcFldPropertys(), sourceRows.get(0));
		
		//解析单据类型映射策略
		billTypeMapParser.tryGetSourceBillTypeIds(ruleContext.getRule().getBillTypeMapPolicy(), billTypeObj);
		//全都不能生成
		if(billTypeMapParser.isCannotDrawAnyOne()) {
			String failMessage = String.format(ResManager.loadKDString("受单据类型映射策略限制，【%1$s】不允许选择源单【%2$s】", "CreateTargetBillDrawAction_6", BOS_MSERVICE_OPERATION, new Object[0]),
					currTypeName,this.getContext().getSourceMainType().getDisplayName().toString());
			throw new KDBizException(failMessage);
		}
		//不能转换到指定单据类型
		if(billTypeMapParser.getOutCannotDrawBillTypeIds().contains(srcBillTypeId)) {
			String failMessage = String.format(ResManager.loadKDString("受单据类型映射策略限制，所选源单类型禁止转换到【%s】", "CreateTargetBillDrawAction_4", BOS_MSERVICE_OPERATION, new Object[0]),
					currTypeName);
			throw new KDBizException(failMessage);
		}
		if(!billTypeMapParser.isCanDrawAll() && !billTypeMapParser.getOutBillTypeIds().contains(srcBillTypeId)) {
			String failMessage = ResManager.loadKDString("受单据类型映射策略限制，所选源单类型不在允许生成【%s】的范围内", "CreateTargetBillDrawAction_5", BOS_MSERVICE_OPERATION, new Object[0]);
			throw new KDBizException(String.format(failMessage, currTypeName));
		}
	}
	
	//判断单据上的分录行是否要覆盖目标单据分录
	private void coverEntryRows(DynamicObject headObj) {
		// Keys that are missing from the entity type or are not entry properties are skipped.
		DrawArgs inputArgs = (DrawArgs)this.getContext().getInputArgs();
		for(String entryKey : inputArgs.getClearEntrys()) {
			//如果单据中可以获取到分录属性，则进行清空分录的处理
			IDataEntityProperty prop = headObj.getDataEntityType().getProperties().get(entryKey);
			if(prop instanceof EntryProp) {
				DynamicObjectCollection rows = (DynamicObjectCollection)prop.getValue(headObj);
				rows.clear();
			}
		}
	}
	
	/**
	 * Returns bill types whose billformid equals the target entity name, keyed by id, for
	 * membership checks.
	 */
	private Map<Object, DynamicObject> loadBillTypeObjs() {
		QFilter[] filters = new QFilter[] { new QFilter("billformid", "=", mainType.getName()) };
		return BusinessDataServiceHelper.loadFromCache("bos_billtype",
				"id, number, name, status, enable, isdefault", filters);
	}
}
