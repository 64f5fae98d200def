/*
 * Reads a bill's source rows in two stages. query runs one query on the bill with the parameter's
 * select string and filters, and copies each column into a new object of the query type by
 * property name. Then, for each basedata field, it collects the distinct non-empty ids and runs
 * one query on that basedata table to fill the referenced properties of the matching rows.
 * queryBaseIds reads only the basedata id columns from the bill and groups the ids by basedata
 * number. No state is kept between calls, and each DataSet is closed by try-with-resources before
 * the next query runs.
 */
package kd.bos.service.botp.convert.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 只读单据表的下推取数：先从单据表上查出各字段与基础资料内码，再按内码到各基础资料表上取引用属性，
 * so that the query of the bill joins no basedata table.
 */
public class BotpQueryImpl {

    /**
     * Passed as the algo key to every queryDataSet call in this class.
     */
    private static final String ALGO_KEY = "kd.bos.service.botp.convert.query.BotpQueryImpl";

    /**
     * The source rows as objects of the parameter's query type: the bill's own columns from one
     * query, the referenced properties filled in from one query per basedata field.
     */
    public DynamicObjectCollection query(BotpQueryParameter queryParameter, QFilter[] qFilters) {
        DynamicObjectType queryType = queryParameter.getQueryEntityType();
        // Rows are added in the order the data set returns them.
        DynamicObjectCollection rows = new DynamicObjectCollection(queryType, null);
        try (DataSet ds = ORM.create().queryDataSet(ALGO_KEY, queryParameter.getEntityNumber(),
                queryParameter.getSelectString(), qFilters)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                DynamicObject obj = new DynamicObject(queryType);
                // Only the query props are copied; other properties of the type stay at their
                // defaults until fillRefProps sets them.
                for (DynamicSimpleProperty prop : queryParameter.getQueryProps()) {
                    prop.setValueFast(obj, row.get(prop.getName()));
                }
                rows.add(obj);
            }
        }
        // Runs after the bill's data set is closed, so at most one data set is open at a time;
        // fields are handled in the map's iteration order.
        for (Map.Entry<DynamicSimpleProperty, BotpRefQueryParameter> entry : queryParameter.getQueryRefIdProps()
                .entrySet()) {
            fillRefProps(rows, entry.getKey(), entry.getValue(), queryType);
        }
        return rows;
    }

    private void fillRefProps(DynamicObjectCollection rows, DynamicSimpleProperty refIdProp,
            BotpRefQueryParameter refParameter, DynamicObjectType queryType) {
        // Ordered set, so an id shared by several rows is queried only once.
        Set<Object> ids = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            Object id = refIdProp.getValueFast(row);
            // Ids the validator's empty check treats as empty are skipped, so rows without a
            // reference get nothing filled.
            if (!IValidatorHanlder.EMPTY_VALUE.compareValue(id)) {
                ids.add(id);
            }
        }
        // No query runs when no row references this basedata or nothing is to be read from it.
        if (ids.isEmpty() || refParameter.getSelectProps().isEmpty()) {
            return;
        }
        List<String> selectItems = new ArrayList<>();
        selectItems.add("id");
        List<String> aliases = new ArrayList<>(refParameter.getSelectProps().keySet());
        // Each property path gets a positional alias r0, r1, … so paths such as group.name need no
        // legal column name; e.g. aliases [a, b] mapped to number and group.name select "id,
        // number r0, group.name r1".
        for (int i = 0; i < aliases.size(); i++) {
            selectItems.add(refParameter.getSelectProps().get(aliases.get(i)) + " r" + i);
        }
        Map<Object, Object[]> refValues = new HashMap<>();
        try (DataSet ds = ORM.create().queryDataSet(ALGO_KEY, refParameter.getEntityNumber(),
                String.join(",", selectItems), new QFilter[] {new QFilter("id", "in", ids)})) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Object[] values = new Object[aliases.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = row.get("r" + i);
                }
                // Keyed through key(), so an id read as Integer and the same id read as Long meet
                // on one entry.
                refValues.put(key(row.get("id")), values);
            }
        }
        for (DynamicObject row : rows) {
            // A row whose id was empty or not found on the basedata table is left unchanged.
            Object[] values = refValues.get(key(refIdProp.getValueFast(row)));
            if (values == null) {
                continue;
            }
            for (int i = 0; i < aliases.size(); i++) {
                // Aliases that are not properties of the query type are skipped.
                if (queryType.getProperty(aliases.get(i)) != null) {
                    queryType.getProperty(aliases.get(i)).setValueFast(row, values[i]);
                }
            }
        }
    }

    /**
     * The ids of the basedata each basedata field of the query references, by basedata number,
     * read from the bill's table alone.
     */
    public Map<String, Set<Object>> queryBaseIds(BotpQueryParameter queryParameter, QFilter[] qFilters) {
        Map<String, Set<Object>> baseIds = new LinkedHashMap<>();
        Map<DynamicSimpleProperty, BotpRefQueryParameter> refParameters = queryParameter.getQueryRefIdProps();
        // With no basedata fields, no query runs and an empty map is returned.
        if (refParameters.isEmpty()) {
            return baseIds;
        }
        List<String> selectItems = new ArrayList<>();
        List<DynamicSimpleProperty> refIdProps = new ArrayList<>(refParameters.keySet());
        // Keeps only select items whose last word (the alias, or the column itself when no alias
        // is given) matches a basedata id property, ignoring case; e.g. "x.id fmat" is kept when a
        // property is named fmat.
        for (String item : queryParameter.getSelectString().split(",")) {
            String[] parts = item.trim().split("\\s+");
            String alias = parts[parts.length - 1];
            for (DynamicSimpleProperty refIdProp : refIdProps) {
                if (refIdProp.getName().equalsIgnoreCase(alias)) {
                    selectItems.add(item.trim());
                }
            }
        }
        // Nothing is queried when no select item names a basedata id.
        if (selectItems.isEmpty()) {
            return baseIds;
        }
        try (DataSet ds = ORM.create().queryDataSet(ALGO_KEY, queryParameter.getEntityNumber(),
                String.join(",", selectItems), qFilters)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                for (DynamicSimpleProperty refIdProp : refIdProps) {
                    // A property with no column in the result is skipped, so row.get is never
                    // asked for it.
                    if (!hasField(row, refIdProp.getName())) {
                        continue;
                    }
                    Object id = row.get(refIdProp.getName());
                    if (IValidatorHanlder.EMPTY_VALUE.compareValue(id)) {
                        continue;
                    }
                    String entityNumber = refParameters.get(refIdProp).getEntityNumber();
                    // Ids from different fields that point at the same basedata merge into one set
                    // per basedata number.
                    baseIds.computeIfAbsent(entityNumber, k -> new LinkedHashSet<>()).add(id);
                }
            }
        }
        return baseIds;
    }

    /**
     * Matches aliases ignoring case, like the match that chose the select items.
     */
    private static boolean hasField(Row row, String alias) {
        for (kd.bos.algo.Field field : row.getRowMeta().getFields()) {
            if (alias.equalsIgnoreCase(field.getAlias())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any number becomes a Long, so ids of different numeric types compare equal as map keys; e.g.
     * Integer 5 and Long 5 both become 5L. Other ids are used as they are.
     */
    private static Object key(Object id) {
        return id instanceof Number ? (Object) ((Number) id).longValue() : id;
    }
}
