/*
 * Collects the source fields a push must query. It builds a select string of "fullName alias"
 * pairs and a synthetic entity type named "queryObject" whose simple properties match those
 * aliases. Plain fields map straight to one property. Basedata and multi-select basedata fields
 * first register their id column, once per source field name. For each referenced property they
 * then register an alias, plus a BotpRefQueryParameter keyed by that id property that gathers the
 * referenced properties to read. When built with buildQueryType false, all additions are ignored.
 */
package kd.bos.service.botp.convert.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 下推查询参数
 */
public class BotpQueryParameter {

    /**
     * 查询表标识
     */
    private String entityNumber;

    /**
     * 构造：字段全名，别名
     */
    private List<String> selectFields = new ArrayList<>();

    /**
     * 构造的查询实体类型，用来存在查询字段
     */
    private DynamicObjectType queryEntityType;

    /**
     * 正常字段查询字段描述
     */
    private List<DynamicSimpleProperty> queryProps = new ArrayList<>();

    /**
     * t_bd字段 查询字段描述
     */
    private Map<DynamicSimpleProperty, BotpRefQueryParameter> queryRefIdProps = new HashMap<>();

    /**
     * t_bd 字段ID注册字段
     */
    private Map<String, DynamicSimpleProperty> srcBasedataProps = new HashMap<>();


    /**
     * When false, addSelectField returns at once, so the select string stays empty and the type
     * has no properties.
     */
    private boolean buildQueryType = false;

    /**
     * 构造器
     */
    public BotpQueryParameter(String queryObjectName, boolean buildQueryType) {
        this.entityNumber = queryObjectName;
        this.buildQueryType = buildQueryType;
        this.queryEntityType = new MainEntityType();
        this.queryEntityType.setName("queryObject"); // 查询实体名称

    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getSelectString() {
        // Joined in registration order. For example, entries "billno a1" and "entry.qty a2" give
        // "billno a1,entry.qty a2".
        return StringUtils.join(selectFields.toArray(), ",");
    }

    public DynamicObjectType getQueryEntityType() {
        return queryEntityType;
    }

    public List<DynamicSimpleProperty> getQueryProps() {
        return queryProps;
    }

    public Map<DynamicSimpleProperty, BotpRefQueryParameter> getQueryRefIdProps() {
        return queryRefIdProps;
    }

    public Map<String, DynamicSimpleProperty> getSrcBasedataProps() {
        return srcBasedataProps;
    }

    /**
     * 添加查询字段
     */
    public void addSelectField(IDataEntityProperty srcFieldProp, String refPropName, String fldAlias) {
        if(!buildQueryType) {
            return;
        }
        // Properties of none of the three kinds are ignored without error.
        if(srcFieldProp instanceof ISimpleProperty) { // 普通值类型
            registerProperty(queryEntityType, (ISimpleProperty)srcFieldProp, fldAlias);
        } else if(srcFieldProp instanceof IComplexProperty) { // 基础资料类型
            registerProperty(queryEntityType, (IComplexProperty)srcFieldProp, refPropName, fldAlias);
        } else if(srcFieldProp instanceof ICollectionProperty) { // 多选基础
            registerProperty(queryEntityType, (ICollectionProperty)srcFieldProp, refPropName, fldAlias);
        }
    }

    /**
     * 注册普通字段
     */
    private String registerProperty(DynamicObjectType dt, ISimpleProperty srcFieldProp, String fldAlias) {
        // Duplicates are skipped by alias: if the alias already exists, nothing is added, even if
        // it came from a different source field.
        IDataEntityProperty sp = dt.getProperty(fldAlias);
        if(sp == null) {
            Class<?> propertyType = srcFieldProp.getPropertyType();
            // Locale strings are read back as plain String values.
            if(propertyType == ILocaleString.class) {
                propertyType = String.class;
            }
            DynamicSimpleProperty newProp;
            // 混合基础资料字段需复制其基础资料类型配置
            if(srcFieldProp instanceof ItemClassTypeProp) {
                ItemClassTypeProp newProp2 = new ItemClassTypeProp();
                ItemClassTypeProp srcProp = (ItemClassTypeProp)srcFieldProp;
                newProp2.setBaseEntityIds(srcProp.getBaseEntityIds());
                newProp2.setComboItems(srcProp.getComboItems());
                newProp2.getItemTypes().putAll(srcProp.getItemTypes());
                newProp2.setName(fldAlias);
                newProp = newProp2;
            } else {
                newProp = new DynamicSimpleProperty(fldAlias, propertyType, null);
            }
            newProp.setPrimaryKey(srcFieldProp.isPrimaryKey());
            newProp.setDbType(srcFieldProp.getDbType());
            sp = dt.registerSimpleProperty(newProp);
            // The select entry pairs the full path with the alias, and queryProps keeps the same
            // order as selectFields.
            selectFields.add(buildFullPropName(srcFieldProp) + " " + fldAlias);
            queryProps.add(newProp);
        }
        return fldAlias;
    }

    /**
     * 注册基础资料属性
     */
    private String registerProperty(DynamicObjectType dt, IComplexProperty srcFieldProp, String refPropName,
        String fldAlias) {
        // The id column is cached per source field name, so several referenced properties of one
        // basedata field share a single id column.
        DynamicSimpleProperty refIdProp = srcBasedataProps.get(srcFieldProp.getName());
        if(refIdProp == null) { // 首先把基础资料的ID先缓存起来
            String refIdPropName = null;
            // With no referenced property, the id column takes the alias itself. Otherwise it is
            // named field + "_id". For example, field "customer" with refPropName "name" gives
            // "customer_id". With a blank refPropName and alias "f2", the id column is "f2", so
            // the check below finds "f2" and registers nothing more.
            if(StringUtils.isBlank(refPropName)) {
                refIdPropName = fldAlias;
            } else {
                refIdPropName = srcFieldProp.getName() + "_id";
            }
            refIdProp = new DynamicSimpleProperty(refIdPropName,
                ((BasedataProp)srcFieldProp).getRefIdProp().getPropertyType(), null);
            dt.registerSimpleProperty(refIdProp); // 包入返回对象结构
            selectFields.add(buildFullPropName(srcFieldProp) + " " + refIdPropName); // 放入查询字符串
            queryProps.add(refIdProp); // 放入查询字段描述（用于反序列化）
            srcBasedataProps.put(srcFieldProp.getName(), refIdProp);
        }
        IDataEntityProperty rp = dt.getProperty(fldAlias);
        // 不存在的情况下
        if(rp == null) {
            if(StringUtils.isBlank(refPropName)) {
                // A blank refPropName defaults to "id". This is reached when the id column already
                // exists under the "_id" name, and the new alias then carries the referenced id.
                refPropName = "id";
            }
            MainEntityType refType = (MainEntityType)((BasedataProp)srcFieldProp).getComplexType();
            // Passing true makes an unresolvable path throw KDException instead of returning a
            // partial list.
            List<DynamicProperty> refProps = findPropertys(refType, refPropName, true);
            if(!refProps.isEmpty()) {
                // The last element is the deepest property reached. For example, "group.name"
                // gives [group, name], and the alias takes name's type.
                DynamicProperty oldRefProp = refProps.get(refProps.size() - 1);
                DynamicSimpleProperty newRefProp =
                    new DynamicSimpleProperty(fldAlias, oldRefProp.getPropertyType(), null);
                dt.registerSimpleProperty(newRefProp);

                // One BotpRefQueryParameter exists per id property, and later aliases for the same
                // field are appended to it.
                BotpRefQueryParameter refQueryParameter = getQueryRefIdProps().get(refIdProp);
                if(refQueryParameter == null) {
                    refQueryParameter = new BotpRefQueryParameter(refType.getName(), srcFieldProp, refIdProp);
                    getQueryRefIdProps().put(refIdProp, refQueryParameter);
                }
                refQueryParameter.addSelectProp(refPropName, fldAlias);
            }
        }
        return fldAlias;
    }

    /**
     * 注册多选基础资料字段
     */
    private String registerProperty(DynamicObjectType dt, ICollectionProperty srcFieldProp, String refPropName,
        String fldAlias) {

        // Collections that are not MulBasedataProp, or that have no referenced basedata property,
        // register nothing and return null.
        if(!(srcFieldProp instanceof MulBasedataProp)) {
            return null;
        }

        MulBasedataProp mulBasedataProp = (MulBasedataProp)srcFieldProp;
        IComplexProperty bdProp = mulBasedataProp.getRefBaseProp();
        if(bdProp == null) {
            return null;
        } 

        DynamicSimpleProperty refIdProp = srcBasedataProps.get(srcFieldProp.getName());
        if(refIdProp == null) { // 首先把基础资料的ID先缓存起来
            String refIdPropName = null;
            if(StringUtils.isBlank(refPropName)) {
                refIdPropName = fldAlias;
            } else {
                refIdPropName = srcFieldProp.getName() + "_id";
            }
            refIdProp = new DynamicSimpleProperty(refIdPropName, mulBasedataProp.getRefIdProp().getPropertyType(), null);
            dt.registerSimpleProperty(refIdProp); // 包入返回对象结构
            selectFields.add(buildFullPropName(srcFieldProp) + " " + refIdPropName); // 放入查询字符串
            queryProps.add(refIdProp); // 放入查询字段描述（用于反序列化）
            srcBasedataProps.put(srcFieldProp.getName(), refIdProp);
        }
        IDataEntityProperty rp = dt.getProperty(fldAlias);
        // 不存在且有配置的情况下
        if(StringUtils.isNotBlank(refPropName)) {
            if(rp == null) {
                MainEntityType refType = (MainEntityType)((BasedataProp)bdProp).getComplexType();
                List<DynamicProperty> refProps = findPropertys(refType, refPropName, true);
                if(!refProps.isEmpty()) {
                    DynamicProperty oldRefProp = refProps.get(refProps.size() - 1);
                    DynamicSimpleProperty newRefProp =
                        new DynamicSimpleProperty(fldAlias, oldRefProp.getPropertyType(), null);
                    dt.registerSimpleProperty(newRefProp);

                    BotpRefQueryParameter refQueryParameter = getQueryRefIdProps().get(refIdProp);
                    if(refQueryParameter == null) {
                        refQueryParameter = new BotpRefQueryParameter(refType.getName(), bdProp, refIdProp);
                        getQueryRefIdProps().put(refIdProp, refQueryParameter);
                    }
                    refQueryParameter.addSelectProp(refPropName, fldAlias);
                }
            }
        }

        return fldAlias;
    }

    /**
     * 获取字段全名
     */
    private String buildFullPropName(IDataEntityProperty prop) {
        // A subentry field gives "entry.subentry.field", an entry field gives "entry.field", and a
        // header field gives just its name.
        if(prop.getParent() instanceof SubEntryType) {
            SubEntryType subEntryType = (SubEntryType)prop.getParent();
            return subEntryType.getParent().getName() + "." + subEntryType.getName() + "." + prop.getName();
        } else if(prop.getParent() instanceof EntryType) {
            return prop.getParent().getName() + "." + prop.getName();
        }
        return prop.getName();
    }

    /**
     * 查询多级字段
     */
    private List<DynamicProperty> findPropertys(MainEntityType mainType, String path, boolean throwError) {
        List<DynamicProperty> props = new ArrayList<>();
        // Each dot-separated key is looked up in the current type, starting from the main type.
        String[] keys = path.split("\\.");
        EntityType parentType = mainType;
        int forCount = 0;
        for(int i = 0; i < keys.length; i++) {
            DynamicProperty prop = (DynamicProperty)parentType.findProperty(keys[i]);
            // Falls back to the properties map when findProperty returns null.
            if(prop == null && parentType.getProperties().containsKey(keys[i])) {
                prop = parentType.getProperty(keys[i]);
            }
            if(prop == null) {
                break;
            }
            forCount++;
            // An entry switches the lookup into its row type and is counted, but is not added to
            // the result.
            if((prop instanceof EntryProp)) {
                parentType = (EntityType)((EntryProp)prop).getItemType();
                continue;
            }
            props.add(prop);
            // A non-basedata property ends the walk, while basedata continues into its referenced
            // type. So "name.x", where name is plain text, stops after one key.
            if(!(prop instanceof BasedataProp)) {
                break;
            }
            parentType = (EntityType)((BasedataProp)prop).getComplexType();
        }
        // forCount counts the resolved keys, entries included. For example, "name.x" resolves 1 of
        // 2 keys and throws the field-not-exist error.
        if((throwError) && (forCount < keys.length)) {
            throw new KDException(BosErrorCode.fieldNotExist, new Object[] {mainType.getDisplayName().toString(), path});
        }
        return props;
    }
}
