/*
 * When the source type is bd_material and the target is one of six listed types, checks whether
 * each target header's create organisation may create the target bill. The check runs only when
 * the context reports base-data control and parameter checking as both enabled. For each header
 * that has a createorg, an error is reported for every linked source row when the allowed
 * organisation list is empty or lacks that org's id. Once any header fails, the following actions
 * are marked to be skipped and one break message is added for the rule.
 */
package kd.bos.service.botp.convert.actions;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertReportManager;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;
import kd.bos.service.botp.convert.report.IBuildDetailReport;
import kd.bos.util.CollectionUtils;

public class CreateOrgCheckAction extends AbstractConvertAction
{

  private static final String BOS_MSERVICE_BOTP = "bos-mservice-botp";

  public CreateOrgCheckAction(ConvertContext context, ConvertResultManager resultManager)
  {
    super(context, resultManager);
  }

  private static final String CUSTOM_PARAM_KEY = "checkBaseDataCtrl";

  /**
   * Set in doAction when the source and target type pair matches; the check below runs only when
   * this is true.
   */
  private boolean checkBillFlag = false;//是否需要进行管控的的单据

  @Override
  public void doAction()
  {
    super.doAction();
    BillEntityType sourceMainType = context.getSourceMainType();
    BillEntityType targetMainType = context.getTargetMainType();

    // A null target name becomes an empty string, so the equality tests and the message fallback
    // below never work on null.
    String targetNumber =
        targetMainType.getName() == null ? "" : targetMainType.getName();
    if (sourceMainType.getName().equals("bd_material") && (
        targetNumber.equals("bd_materialpurchaseinfo") ||
            targetNumber.equals("bd_materialinventoryinfo") ||
            targetNumber.equals("bd_materialsalinfo") ||
            targetNumber.equals("bd_materialmftinfo") ||
            targetNumber.equals("bd_inspect_cfg") ||
            targetNumber.equals("bd_materialcalinfo"))
    ) {
      checkBillFlag = true;
    }

    if (this.context.isBaseDataCtrl() && this.context.isParamCheckBaseDataCtrl()
        && this.checkBillFlag)
    {
      ConvertReportManager reportManager = resultManager.getReporter();
      LinkEntityMap linkEntityMap = ruleContext.getRuleCompiler().getLinkEntityMap();
      Map<String, DynamicProperty> fldProperties = linkEntityMap.getSrcFldPropertys();
      EntityType linkEntity =
          context.getSourceMainType().getAllEntities()
              .get(linkEntityMap.getSourceLinkEntityKey());
      IBuildDetailReport reportBuilder = ruleContext.getSrcRowReportBuilder(linkEntity);
      // Collects failures across all headers, so that the skip flag and break message are applied
      // once after the loop.
      boolean orgCheck = false;

      ExtendedDataEntitySet targetExtSet = this.getTargetExtendedDataEntities();
      ExtendedDataEntity[] headExtEntitys = targetExtSet.FindByEntityKey(targetMainType.getName());
      // With no headers found, the action returns without reporting anything and without skipping
      // the next actions.
      if (headExtEntitys == null)
      {
        return;
      }
      for (ExtendedDataEntity headExtEntity : headExtEntitys)
      {
        String createOrgName = "";
        // Headers without a createorg value are passed over and cannot cause a failure.
        DynamicObject createOrg = (DynamicObject) headExtEntity.getValue("createorg");
        if (createOrg != null)
        {
          Long createOrgId = (Long) createOrg.getPkValue();
          OrmLocaleValue orgLocalName = (OrmLocaleValue) createOrg.get("name");
          if (orgLocalName != null)
          {
            // The localized org name fills the message; without one, the message shows an empty
            // name.
            createOrgName = orgLocalName.getLocaleValue();
          }
          List<Long> list = this.context.getTargetCreateOrgList();
          // A non-empty allowed list that lacks this org's id fails with a message naming the org
          // and the target type, e.g. org 101 against the list [100, 102].
          if (CollectionUtils.isNotEmpty(list) && !list.contains(createOrgId))
          {
            orgCheck = true;
            String failMessage = String.format(
                ResManager.loadKDString("创建组织[%1$s]无[%2$s]创建权限", "CreateOrgCheckAction_1",
                    BOS_MSERVICE_BOTP, new Object[0]), createOrgName,
                targetMainType.getDisplayName() == null ? targetNumber
                    : targetMainType.getDisplayName().toString());
            // Every source row held by the link map is reported, not only this header's rows, and
            // this repeats for each failing header.
            for (DynamicObject sourceRow : linkEntityMap.getSourceRows())
            {
              reportBuilder.addLinkRow(reportManager, fldProperties, sourceRow);
              reportBuilder.addErrorReport(reportManager, fldProperties, sourceRow, failMessage);
            }

          }
          else if (CollectionUtils.isEmpty(list))
          {
            orgCheck = true;
            String failMessage = String.format(ResManager.loadKDString(
                "找不到有权创建[%s]的业务组织，请检查管控策略配置", "CreateOrgCheckAction_3",
                BOS_MSERVICE_BOTP, new Object[0]),
                targetMainType.getDisplayName() == null ? targetNumber
                    : targetMainType.getDisplayName().toString());
            for (DynamicObject sourceRow : linkEntityMap.getSourceRows())
            {
              reportBuilder.addLinkRow(reportManager, fldProperties, sourceRow);
              reportBuilder.addErrorReport(reportManager, fldProperties, sourceRow, failMessage);
            }
          }
        }
      }
      if (orgCheck)
      {
        // Skipping the next actions stops the conversion from going on to build targets that would
        // fail this check.
        this.setSkipNextAction(true);

        String failMessage = ResManager.loadKDString("创建组织无创建权限",
            "CreateOrgCheckAction_2", BOS_MSERVICE_BOTP, new Object[0]);
        resultManager.getReporter().addBreakMessage(ruleContext.getRule(), failMessage);
      }

    }
  }

}
