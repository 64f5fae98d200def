/*
 * Turns a comma-separated list of group field keys into an ordered list of value getters, then
 * builds one SourceRowsGroupKey per source row from their values. The constructor runs compile
 * once, so the getter list and the collected variables are fixed before either getFldValues
 * overload is called. Both overloads walk the getters in the same order, so a key's i-th value
 * always comes from the i-th entry of groupFieldKey. One overload reads a DynamicObject through
 * property metadata; the other reads an algo Row through field aliases.
 */
package kd.bos.service.botp.convert.group;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.getvaluemode.GetConstValue;
import kd.bos.service.botp.convert.getvaluemode.GetSourceFieldValue;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;
import kd.bos.service.botp.convert.var.IVariableMode;

public class SourceRowsGroupKeyBuilder {

   
    private String groupFieldKey;
    
    private SingleRuleContext ruleContext;
    
    /**
     * The list set here is replaced by compile, which runs in the constructor.
     */
    private List<IGetValueMode> fldValueGetHandlers=new ArrayList<>();
    
    /**
     * Collects the variables of every getter in key order; duplicates across getters are kept.
     */
    private List<IVariableMode> vars=new ArrayList<>();
    
    /**
     * A key equal to this token gets a constant getter, so every row has the same value at that
     * position; if it is the only key, all rows fall into one group.
     */
    public static final String ALLINONE = "@all";

    public SourceRowsGroupKeyBuilder(SingleRuleContext ruleContext,String groupFieldKey) {
        
        this.ruleContext = ruleContext;
        this.groupFieldKey = groupFieldKey;
        // Must run after both fields are assigned, because compile reads them.
        compile();
    
    }

    public List<IGetValueMode> getFldValueGetHandlers() {
        return fldValueGetHandlers;
    }

    public List<IVariableMode> getVars() {
        return vars;
    }

    public SourceRowsGroupKey getFldValues(Map<String, DynamicProperty> fldProperties,DynamicObject sourceRow) {
         
         // Position i holds the value from getter i, so two rows with equal values at every
         // position give equal keys.
         Object[] fldValues=new Object[fldValueGetHandlers.size()];
         for(int i=0;i<fldValueGetHandlers.size();i++) {
             IGetValueMode fldValueGetHandler=fldValueGetHandlers.get(i);
             fldValues[i]=fldValueGetHandler.getValue(fldProperties,sourceRow);
         }
         return new SourceRowsGroupKey(fldValues);
    }
    
    public SourceRowsGroupKey getFldValues(Map<String, String> fldAlias,Row row) {
        
        Object[] fldValues=new Object[fldValueGetHandlers.size()];
        for(int i=0;i<fldValueGetHandlers.size();i++) {
            IGetValueMode fldValueGetHandler=fldValueGetHandlers.get(i);
            fldValues[i]=fldValueGetHandler.getValue(fldAlias,row);
        }
        return new SourceRowsGroupKey(fldValues);
   }
    
    private void compile() {
        
        
        // For "billno,@all" this yields two keys: a source field getter for billno and a constant
        // getter.
        String[] fldKeys=StringUtils.split(groupFieldKey, ",");
        fldValueGetHandlers=new ArrayList<>(10);
        for(String fldKey:fldKeys) {
            
            IGetValueMode fldValueGetHandler=null;
            if(ALLINONE.equals(fldKey)) {
                fldValueGetHandler=new GetConstValue(ALLINONE);
            }else {
                fldValueGetHandler=new GetSourceFieldValue(ruleContext,fldKey);
            }
        
            fldValueGetHandlers.add(fldValueGetHandler);
            // Gathers the variables of each getter so callers can read them all through getVars.
            vars.addAll(fldValueGetHandler.getVars());
           
            
        }
        
        
    }

    public SingleRuleContext getRuleContext() {
        
        return ruleContext;
    }

}
