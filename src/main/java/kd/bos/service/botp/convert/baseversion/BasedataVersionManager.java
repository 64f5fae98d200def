package kd.bos.service.botp.convert.baseversion;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;
import kd.bos.service.botp.convert.mapping.IMappingField;
import kd.bos.service.botp.convert.var.SourceFieldVariable;

/**
 * 主数据版本化管理器：源单字段引用的基础资料按版本取值时，为查询追加版本字段、为取值模式换上按版本取值的方式。
 * <p>
 * The basedata types of this host keep no versions (a basedata type has its rows and, when shared
 * between orgs, a master id, but no version rows), so a source field's value is always the
 * basedata row it references: no version column is selected, the value modes read the field as
 * it is, and a mapping is kept as compiled.
 */
public class BasedataVersionManager {

    /**
     * Adds the columns a versioned basedata field needs to the source query (select items and
     * field aliases). Nothing is added, as no field references versioned basedata.
     */
    public void prepareBasedataPropForVersion(BillEntityType srcMainType, Map<String, SourceFieldVariable> srcFields,
            Map<String, String> srcFldAlias, List<String> selectFldStrings) {
        // no versioned basedata in the host: the query stays as compiled
    }

    /**
     * Gives the value mode the reader of versioned values for the loaded rows; the value mode
     * keeps reading the fields as they are, as none is versioned.
     */
    public void setGetValueFuncToValueModel(Map<String, DynamicProperty> fldProperties, IGetValueMode valueMode) {
        // no versioned basedata in the host: the value mode reads the loaded fields
    }

    /**
     * The mapping to use for the field: a versioned basedata target would get a mapping that
     * writes the version; every mapping here is returned as compiled.
     */
    public IMappingField mappingFieldRecreate(SingleRuleContext ruleContext, FieldMapItem fieldMapItem,
            DynamicProperty fieldProp, IMappingField mappingField) {
        // The compiled mapping is returned unchanged. ruleContext, fieldMapItem and fieldProp are
        // not read.
        return mappingField;
    }
}
