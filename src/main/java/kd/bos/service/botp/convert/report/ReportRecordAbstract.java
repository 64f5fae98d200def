/*
 * Decides whether a report is due for a key from a module switch, an enable flag and a start/end
 * window, and stores when each key was last reported so a window yields one report. Subclasses
 * fill the key, flag, dates and usually recordMap in setParams, which runs first.
 */
package kd.bos.service.botp.convert.report;

import java.util.Date;
import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.entity.botp.constants.ReportTypeEnum;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.report.regist.ReportRegistService;

public abstract class ReportRecordAbstract {
    private static final Log log = LogFactory.getLog(ReportRecordAbstract.class);

    /**
     * Maps a record key to the millisecond time it was last marked as reported.
     */
    public HashMap<String, Long> recordMap=new HashMap<>();
    public boolean isCreateReport=false;
    public String key;
    public Date startDate;
    public Date endDate;

    public abstract void setParams(Object params);

    /**
     *
     * @param reportTypeEnum 报告标识
     * @param params 参数
     */
    public boolean isCreateReport(ReportTypeEnum reportTypeEnum,Object params){
        try{
            setParams(params);
            // A disabled module returns false without touching the stored record.
            if (!ReportRegistService.getMoudleStatus(reportTypeEnum.name())){
               return false;
            }

            if (!isCreateReport){
                deleteReportRecord(key);
                return false;
            }

            if (startDate==null||endDate==null){
                deleteReportRecord(key);
                return false;
            }

            Date nowDate=new Date();
            // Both bounds are exclusive: with start 1000 and end 5000, a now of 3000 passes, but
            // 1000 or 5000 does not.
            if (nowDate.after(startDate)&&nowDate.before(endDate)){
                // Only the first call inside a window returns true, because hasReportRecord stores
                // the current time on that call.
                if (hasReportRecord(key,startDate,endDate)){
                    return false;
                }
                return true;
            }
            deleteReportRecord(key);
            return false;
        }catch (Exception e){
            // Any failure, including one from setParams, is logged and treated as no report.
            log.error(e);
        }
        return false;
    }

    private void deleteReportRecord(String key){
        if (recordMap!=null&&recordMap.containsKey(key)){
           recordMap.remove(key);
        }
    }

    /**
     * Scopes the key to the current tenant, so entity E under tenant T gives E_T.
     */
    public String getRecordKey(String key){
        String tenantCode= RequestContext.get().getTenantCode();
        StringBuilder stringBuilder=new StringBuilder();
        stringBuilder.append(key);
        stringBuilder.append("_");
        stringBuilder.append(tenantCode);
        return stringBuilder.toString();
    }

    public synchronized boolean hasReportRecord(String key,Date startDate,Date endDate){
        if (recordMap.containsKey(key)){
            Long putDate= recordMap.get(key);
            // A stored time from an earlier window, such as 500 against 1000 to 5000, falls
            // through and is replaced with now.
            if (putDate>startDate.getTime()&&putDate<endDate.getTime()){
                return true;
            }
            //更新记录时间
            Date nowDate=new Date();
            recordMap.put(key,nowDate.getTime());
            return false;
        }else {
            //添加
            Date nowDate=new Date();
            recordMap.put(key,nowDate.getTime());
            return false;
        }
    }
}
