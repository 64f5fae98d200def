/*
 * Groups source bill ids by source entity number, keeping one ConvertDataMutex for each entity and
 * merging the ids from repeated calls into that entity's set.
 */
package kd.bos.util.botp;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;

class ConvertDataMutexs {

    /**
     * key：源单实体
     */
    private Map<String, ConvertDataMutex> items;

    public ConvertDataMutexs(){
        this.items=new HashMap<>();
    }

    public Map<String, ConvertDataMutex> getItems() {
        return this.items;
    }

    /**
     * 添加数据
     * @param srcEntityNumber 源单实体
     * @param srcBillIds 源单对应的billid
     */
    public void addItem(String srcEntityNumber, Collection<String> srcBillIds){
        // A blank entity number or an empty id collection is ignored, while a null collection
        // throws at isEmpty.
        if(StringUtils.isBlank(srcEntityNumber) || srcBillIds.isEmpty() ){
            return;
        }

        ConvertDataMutex convertDataMutex = this.getItems().get(srcEntityNumber);
        if(convertDataMutex == null){
            convertDataMutex =new ConvertDataMutex();
            convertDataMutex.setSrcEntityNumber(srcEntityNumber);
            this.getItems().put(srcEntityNumber, convertDataMutex);
        }
        // The ids go into a HashSet, so a bill id added twice for the same entity is kept only
        // once.
        convertDataMutex.getSrcBillIds().addAll(srcBillIds);

    }
}
