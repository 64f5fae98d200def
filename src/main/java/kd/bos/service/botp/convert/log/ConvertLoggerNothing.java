/*
 * ConvertLogger subclass whose three overridden hooks have empty bodies, so recording history,
 * updating target info and completing history do nothing; ConvertLoggerFactory returns it when
 * enable_convertlog is not true.
 */
package kd.bos.service.botp.convert.log;

import java.util.Collection;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertLogger;
import kd.bos.service.botp.convert.SingleRuleContext;

public class ConvertLoggerNothing extends ConvertLogger {

	@Override
    public void addConvertHistory(SingleRuleContext ruleContext, ExtendedDataEntity[] extendedDataEntities) {
    }

	@Override
	public void updateConvertTargetInfo(ConvertContext context, ExtendedDataEntity[] extendedDataEntities) {
	}

	@Override
	public void completeConvertHistory(ConvertContext context, Collection<Object> targetBillIds, boolean success) {
	}
}
