/*
 * Message queue consumer that parses a JSON string into a ConvertLogMessage and applies its parts
 * to the botp_convertlog entity in the order add, update target info, complete, so new records
 * exist before later steps update them. Any exception is logged and not rethrown, and the finally
 * block acknowledges the message whether processing succeeded or failed.
 */
package kd.bos.service.botp.convert.log;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

public class ConvertLogMessageComsumer implements MessageConsumer{

	private Log log = LogFactory.getLog(ConvertLogMessageComsumer.class);
	@Override
	public void onMessage(Object msgs, String messageId, boolean resend,
			MessageAcker acker) {
		
		// This return happens before the try, so a blank message is not acknowledged here.
		if(StringUtils.isBlank(msgs)){
			return;
		}
		try{
			ConvertLogMessage message = SerializationUtils.fromJsonString((String)msgs, ConvertLogMessage.class);
			if(message == null){
				return;
			}
			MainEntityType logType = EntityMetadataCache.getDataEntityType("botp_convertlog");
			// One LogORM instance serves all three steps of the message.
			LogORM logORM = LogORM.create();
			if(message.getAddNew() != null){
				message.addNewConvertLog(logORM, logType);
			}
			if(message.getUpdateTargetInfo() != null){
				message.updateTargetInfo(logORM, logType);
			}
			if(message.getComplete() != null){
				message.completeConvertLog(logORM, logType);
			}
		}catch (Exception e) {
			log.error("生成转换日志发生异常！",e);
		}finally{
			acker.ack(messageId);
		}
	}

	@Override
	public String getRouteKey() {
		// Routes the consumer to the main database route.
		return DBRoute.main.toString();
	}

}
