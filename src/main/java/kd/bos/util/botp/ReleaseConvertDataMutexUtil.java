/*
 * Gathers source bill ids that are waiting to be released into the page cache under one key. Each
 * call reads the JSON stored there, or starts an empty grouping if there is none, merges the new
 * ids under their entity, and writes the whole grouping back as JSON.
 */
package kd.bos.util.botp;

import java.util.Collection;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * @description: 释放悲观锁，将待释放的源单数据记录到页面缓存
 */
public class ReleaseConvertDataMutexUtil {

    private static final String CACHEKEY_CONVERTDATAMUTEX="convertdatamutex";

    public static void addConvertDataMutex(IFormView view,
                                           String srcEntityNumber,
                                           Collection<String> srcBillIds){
        IPageCache  pageCache=view.getService(IPageCache.class);
        String str =pageCache.get(CACHEKEY_CONVERTDATAMUTEX);
        ConvertDataMutexs dataMutexs= null;
        // A blank or missing cache entry starts a new, empty grouping.
        if(StringUtils.isBlank(str)){
            dataMutexs= new ConvertDataMutexs();
        }else {
            dataMutexs= SerializationUtils.fromJsonString(str, ConvertDataMutexs.class);
        }
        dataMutexs.addItem(srcEntityNumber, srcBillIds);
        str=SerializationUtils.toJsonString(dataMutexs);
        // The whole grouping is serialized again on every call, so ids saved for other entities by
        // earlier calls stay in the cache next to the new ones.
        pageCache.put(CACHEKEY_CONVERTDATAMUTEX,str);

    }

}
