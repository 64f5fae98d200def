/*
 * Picks the conversion logger: a real ConvertLogger only when the public parameter
 * enable_convertlog is Boolean true; null, false or a missing value gives ConvertLoggerNothing.
 */
package kd.bos.service.botp.convert.log;

import kd.bos.service.botp.convert.ConvertLogger;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class ConvertLoggerFactory {

	public static ConvertLogger getLogger(){

		Boolean enableConvertLog = (Boolean)SystemParamServiceHelper.getPublicParameter("enable_convertlog");

		return Boolean.TRUE.equals(enableConvertLog) ? new ConvertLogger() : new ConvertLoggerNothing();
	}

}
