/*
 * Writes plain log lines through a shared static Log, and builds one conversion-history message
 * that is sent to a message queue. The history message is created lazily and filled in by
 * addConvertHistory (rule, entities, source bill links) and updateConvertTargetInfo
 * (target-to-source links and snapshot URLs); completeConvertHistory then adds the completion
 * part, publishes the whole message as JSON and discards it. The calls are meant to run in that
 * order on one logger instance, since the message lives in an instance field; any call made after
 * completion starts a new, empty message. Each history method catches its own exceptions and only
 * logs them, so logging failures never reach the conversion code.
 */
package kd.bos.service.botp.convert;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logging.LogTags;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.service.botp.convert.log.AddNewLog;
import kd.bos.service.botp.convert.log.CompleteLog;
import kd.bos.service.botp.convert.log.ConvertLink;
import kd.bos.service.botp.convert.log.ConvertLogMessage;
import kd.bos.service.botp.convert.log.UpdateTargetLog;

/**
 * convert logger
 * 
 */
public class ConvertLogger  {

	/**
	 * Static, so every ConvertLogger instance writes to the same underlying log.
	 */
	private static Log log = LogFactory.getLog(ConvertLogger.class);

    private static final String MESSAGE_QUEUE_NAME = "kd.bos.botp.convertlog";
    
    /**
     * Null until first needed and reset to null after publishing, so one message covers exactly
     * one add/update/complete cycle.
     */
    private ConvertLogMessage convertLogMessage;

	public void info(String message) {
		log.info(message);
	}
	

	public void warn(String message) {
		log.warn(message);
	}

	public void error(String message) {
		log.error(message);
	}
	

	public void error(Throwable exp) {
		log.error(exp);
	}

	public void info(LogTags tag, String message) {
		log.info(tag,message);
	}
	

	public void warn(LogTags tag, String message) {
		log.warn(tag,message);
	}

	public void error(LogTags tag, String message) {
		log.error(tag, message);
	}
	

	public void error(LogTags tag, Throwable exp) {
		log.error(tag, exp);
	}


	/**
	 * Records the rule, task, operation info, source and target entity names, start time and trace
	 * id, then one link per source bill found under each entity's "ConvertSource" value.
	 */
	public void addConvertHistory(SingleRuleContext ruleContext, ExtendedDataEntity[] extendedDataEntities) {
		try {
			ConvertLogMessage message = getConvertMessage();
			
			AddNewLog addNew = new AddNewLog();
			addNew.setTaskId(ruleContext.getContext().getTaskId());
			addNew.setRuleId(ruleContext.getRule().getId());
			addNew.setRuleName(ruleContext.getRule().getName());
			addNew.setOpInfo(ruleContext.getContext().getInputArgs().getOpInfo());
			addNew.setSentityNumber(ruleContext.getContext().getSourceMainType().getName());
			addNew.setTentityNumber(ruleContext.getContext().getTargetMainType().getName());
			addNew.setStartTime(new Date());
			addNew.setTraceId(RequestContext.get().getTraceId());
			// The add-new part is attached before its links are collected, so if the loop fails
			// the message keeps the links gathered up to that point.
			message.setAddNew(addNew);
			
			Set<ConvertLink> batchLinks = addNew.getConvertLinks();
			for (ExtendedDataEntity extendedData : extendedDataEntities) {
				@SuppressWarnings("unchecked")
				List<DynamicObject> convertSource = (List<DynamicObject>) extendedData.getValue("ConvertSource");
				if (null == convertSource || convertSource.isEmpty()) {
					continue;
				}
				for (DynamicObject source : convertSource) {
					ConvertLink link = new ConvertLink();
					// Source links here use the fixed "billno" field, whereas
					// updateConvertTargetInfo reads the bill-number field named by the entity
					// type.
					link.setSbillid((Long)source.get("id"));
					link.setSbillno(source.getString("billno"));
					batchLinks.add(link);
				}
			}
			
		} catch (Exception ex) {
			log.error("新增转换规则日志异常！", ex);
		}
	}


	public void updateConvertTargetInfo(ConvertContext context, ExtendedDataEntity[] extendedDataEntities) {
		try {
			ConvertLogMessage message = getConvertMessage();
			
			UpdateTargetLog update = new UpdateTargetLog();
			update.setTaskId(context.getTaskId());
			// All snapshot URLs collected on the context go into one ";"-separated string.
			update.setSnapshotFileUrl(String.join(";", context.getSnapshotFileUrls()));
			message.setUpdateTargetInfo(update);
			
			Set<ConvertLink> batchLinks = update.getConvertLinks();
			
			for (ExtendedDataEntity extendedData : extendedDataEntities) {
				@SuppressWarnings("unchecked")
				List<DynamicObject> convertSource = (List<DynamicObject>) extendedData.getValue("ConvertSource");
				if (null == convertSource || convertSource.isEmpty()) {
					continue;
				}
				
				// Every link from this entity shares the same target id, so a target built from
				// three source bills produces three links with one target id.
				Object tbillid = extendedData.getBillPkId();
				for (DynamicObject source : convertSource) {
					ConvertLink link = new ConvertLink();
					link.setTbillid((Long)tbillid);
					link.setTbillno(getBillno((BillEntityType)extendedData.getDataEntity().getDataEntityType(), extendedData.getDataEntity()));
					link.setSbillid((Long)source.get("id"));
					link.setSbillno(getBillno( context.getSourceMainType(), source));
					batchLinks.add(link);
				}
			}
			
			
		} catch (Exception ex) {
			log.error("更新转换规则日志的目标单信息异常！", ex);
		}
	}

	/**
	 * Lazily creates the message so the add, update and complete calls on this instance all write
	 * into the same object.
	 */
	private ConvertLogMessage getConvertMessage() {
		if (null == convertLogMessage) {
			convertLogMessage = new ConvertLogMessage();
		}
		return convertLogMessage;
	}

	public void completeConvertHistory(ConvertContext context, Collection<Object> targetBillIds, boolean success) {
		
		// Created outside the try, so a failure here is not caught and propagates to the caller;
		// once created it is always closed in the finally block.
		MessagePublisher pub = MQFactory.get().createSimplePublisher("bos", MESSAGE_QUEUE_NAME);
		try {
			ConvertLogMessage message = getConvertMessage();
			
			CompleteLog complete = new CompleteLog(success);
			complete.setTaskId(context.getTaskId());
			complete.setEndTime(new Date());
			message.setComplete(complete);
			
			Set<Long> batchTargetIds = complete.getSuccessTargetBillIds();
			for (Object targetBillId : targetBillIds) {
				batchTargetIds.add((Long)targetBillId);
			}
			
			// The success flag is passed through the constructor, while this flag is set on every
			// call that reaches this line.
			complete.setComplete(true);
			
			pub.publish(SerializationUtils.toJsonString(message));
			
		} catch (Exception ex) {
			log.error("更新转换规则日志的状态信息异常！", ex);
		} finally {
			pub.close();
			// Cleared even when building or publishing fails, so a failed cycle does not leak its
			// parts into the next one.
			convertLogMessage = null;
		}
		
	}

	/**
	 * Uses the entity type's configured bill-number field; when that field name is blank it
	 * returns "" instead of reading the object.
	 */
	private String getBillno(BillEntityType mainType, DynamicObject obj) {
		String billnoKey = mainType.getBillNo();
		if (StringUtils.isNotBlank(billnoKey))
			return obj.getString(billnoKey);
		else
			return "";
	}
}
