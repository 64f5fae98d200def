/*
 * Scheduled task that deletes conversion log records whose opdate is older than a configured
 * number of months. The month count comes from the public parameter max_convertlog_keep_month and
 * falls back to 12 when that parameter is unset.
 */
package kd.bos.service.botp.convert.log;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class ConvertLogAsyncCleanTask extends AbstractTask {

	private static final String BOTP_CONVERTLOG = "botp_convertlog";
	private static final String SYS_PARAM_KEY_MX_CONVERTLOG_KEEP_MONTH = "max_convertlog_keep_month";
	private static final String FIELD_STARTTIME = "opdate";


	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		LogORM logORM = LogORM.create();
		// The parameter value is cast to Integer, so it must be stored as an integer.
		Integer maxMonth = (Integer)SystemParamServiceHelper.getPublicParameter(SYS_PARAM_KEY_MX_CONVERTLOG_KEEP_MONTH);
		if(maxMonth == null){
			maxMonth = 12;
		}
		// With the default 12, every record dated before this same moment twelve months ago is
		// deleted; Timestamp.valueOf interprets the local time in the system default time zone.
		LocalDateTime lastDate = LocalDateTime.now().minus(maxMonth, ChronoUnit.MONTHS);
		//根据参数配置默认保留最近12月的数据, 删除其他数据
		QFilter filter = new QFilter(FIELD_STARTTIME, "<", Date.from(Timestamp.valueOf(lastDate).toInstant()));
		logORM.delete(BOTP_CONVERTLOG, new QFilter[]{filter});
	}
}
