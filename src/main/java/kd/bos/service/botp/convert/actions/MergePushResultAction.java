/*
 * Ends a rule's conversion: fires the after-convert plugin event, takes the target heads from the
 * set the event returns, and appends them to the result manager's target data objects and extended
 * entities.
 */
package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;

/**
 * 合并转换结果.
 */
public class MergePushResultAction extends AbstractConvertAction {
    public MergePushResultAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();
        ExtendedDataEntitySet targetExtDataSet = getTargetExtendedDataEntities();
        AfterConvertEventArgs eventArgs = new AfterConvertEventArgs(targetExtDataSet, ruleContext.getRuleCompiler().getLinkEntityMap().getSrcFldPropertys());
        ruleContext.getPlugInProxy().fireAfterConvert(eventArgs);
        // Plugins may replace the target set on the event args, so the heads are read from the
        // returned set, not the original.
        targetExtDataSet = eventArgs.getTargetExtDataEntitySet();
        ExtendedDataEntity[] headObjs = targetExtDataSet.FindByEntityKey(context.getInputArgs().getTargetEntityNumber());

        // The new heads come first and extended entities already held by the result manager
        // follow; with 2 new heads and 3 stored, the stored array becomes 5 long, new heads first.
        List<ExtendedDataEntity> headObjList = new ArrayList<>(16);
        headObjList.addAll(Arrays.asList(headObjs));
        if (resultManager.getExtendedDataEntities() != null && resultManager.getExtendedDataEntities().length > 0) {
            headObjList.addAll(Arrays.asList(resultManager.getExtendedDataEntities()));
        }
        // Only this rule's heads are added to the target data objects; the earlier ones are
        // already there.
        for (int i = 0; i < headObjs.length; i++) {
            resultManager.getTargetDataObjects().add(headObjs[i].getDataEntity());
        }
        resultManager.setExtendedDataEntities(headObjList.toArray(new ExtendedDataEntity[0]));
    }
}
