package kd.bos.service.botp.track.helper;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.log.BOTPLog;
import kd.bos.entity.botp.log.LogDetailInfo;
import kd.bos.entity.botp.log.TCLogDetailInfo;
import kd.bos.entity.botp.log.WBLogDetailInfo;
import kd.bos.service.botp.track.bizentity.Row;
import kd.bos.service.botp.track.bizentity.RowId;
import kd.bos.service.botp.track.bizentity.Sheet;
import kd.bos.service.botp.track.bizentity.Sheets;
import kd.bos.service.botp.track.bizentity.WRule;
import kd.bos.service.botp.track.bizentity.WSRow;

/**
 * Writes sheets (links with their write-back items) as the JSON text kept in the BOTP logs, and
 * reads them back, so that a write-back can be run again from its logs:
 * <ul>
 * <li>the row-link log (TCLogDetailInfo.rows) keeps the link rows of a target bill, without
 * items (buildRows);</li>
 * <li>the write-back log (WBLogDetailInfo.snapshot and sheets) keeps the rows with the items of
 * the rules of one source bill type, before and after the operation (buildSheets with the rule
 * version ids of that source bill type);</li>
 * <li>the finish log (WFLogDetailInfo.content) may keep what was written (buildWriteContent).</li>
 * </ul>
 * The text is a list of sheets: {"billId", "rows": [{"id": [head table id, bill id, table id, row
 * id], "sId": [...], "trackerId", "wrules": [{"verId", "itemId", "val", "cVal", "sRows": [{"sId":
 * [...], "val", "cVal", "wbSnapId"}]}]}]}; numbers as text, a data entity value as its key.
 */
public class WbLogBuilder {

    /**
     * The link rows of the sheets, without their write-back items.
     */
    public String buildRows(Sheets sheets) {
        // With withWRules false the "wrules" key is left out of each row entirely, rather than
        // written as an empty list.
        return toJson(sheets, null, false);
    }

    /**
     * The sheets with the write-back items of the given rule versions (null: all items).
     */
    public String buildSheets(Sheets sheets, Collection<Long> ruleVerIds) {
        // A null collection keeps every item. An empty one keeps every row but writes each with an
        // empty "wrules" list.
        return toJson(sheets, ruleVerIds, true);
    }

    /**
     * What the items executed wrote (their execute rows): [{"verId", "itemId", "sRows": [...]}].
     */
    public String buildWriteContent(List<WRule> wRules) {
        JSONArray items = new JSONArray();
        for (WRule wRule : wRules) {
            // Rules that executed no source row are left out, so the result is "[]" when nothing
            // was written.
            if (wRule.getExecuteSourceRows().isEmpty()) {
                continue;
            }
            // An ordered object keeps the keys in insertion order (verId, itemId, sRows).
            JSONObject item = new JSONObject(true);
            item.put("verId", toText(wRule.getRuleVerId()));
            item.put("itemId", toText(wRule.getRuleItemId()));
            item.put("sRows", toJson(wRule.getExecuteSourceRows().values()));
            items.add(item);
        }
        return items.toJSONString();
    }

    /**
     * The sheets before the operation the write-back log was written for: the log's snapshot (the
     * row-link log holds the rows after it, so it adds nothing here).
     */
    public Sheets createSnapshot(BOTPLog tcLog, BOTPLog wbLog) {
        WBLogDetailInfo detail = getWBDetail(wbLog);
        // tcLog is never read here. Merging with null returns the parsed snapshot unchanged, and a
        // missing or non-write-back detail gives empty sheets.
        return merge(parseSheets(detail == null ? null : detail.getSnapshot()), null);
    }

    /**
     * The sheets after the operation the write-back log was written for: the log's sheets; when
     * the log has none, the row-link log's rows (without items).
     */
    public Sheets createSheets(BOTPLog tcLog, BOTPLog wbLog) {
        WBLogDetailInfo detail = getWBDetail(wbLog);
        Sheets sheets = parseSheets(detail == null ? null : detail.getSheets());
        // The row-link log only fills in when the sheets text is blank. Because merge adds only
        // link ids not yet present, rows already parsed are kept.
        if (detail == null || StringUtils.isBlank(detail.getSheets())) {
            sheets = merge(sheets, getTCRows(tcLog));
        }
        return sheets;
    }

    /**
     * Sheets read back from their JSON text; blank text gives no sheets.
     */
    public Sheets parseSheets(String json) {
        Sheets sheets = new Sheets();
        if (StringUtils.isBlank(json)) {
            return sheets;
        }
        JSONArray sheetArray = JSON.parseArray(json);
        for (int i = 0; i < sheetArray.size(); i++) {
            JSONObject sheetObj = sheetArray.getJSONObject(i);
            // Sheets with the same billId in the text share one sheet. A missing or blank billId
            // reads as null.
            Sheet sheet = sheets.getOrCreate(toLong(sheetObj.get("billId")));
            JSONArray rows = sheetObj.getJSONArray("rows");
            if (rows == null) {
                continue;
            }
            for (int j = 0; j < rows.size(); j++) {
                JSONObject rowObj = rows.getJSONObject(j);
                Row row = new Row();
                row.setId(toRowId(rowObj.getJSONArray("id")));
                row.setSId(toRowId(rowObj.getJSONArray("sId")));
                row.setTrackerId(toLong(rowObj.get("trackerId")));
                JSONArray wrules = rowObj.getJSONArray("wrules");
                if (wrules != null) {
                    for (int k = 0; k < wrules.size(); k++) {
                        WRule wRule = toWRule(wrules.getJSONObject(k));
                        // Rules are keyed by their id, so a later entry with the same id replaces
                        // an earlier one.
                        row.getWrules().put(wRule.getId(), wRule);
                    }
                }
                // Rows are keyed by link id, so a later row with the same link id replaces the
                // earlier one.
                sheet.getRows().put(row.getLinkId(), row);
            }
        }
        return sheets;
    }

    private Sheets getTCRows(BOTPLog tcLog) {
        LogDetailInfo detail = tcLog == null ? null : tcLog.getDetailInfo();
        if (detail instanceof TCLogDetailInfo) {
            // Only a TCLogDetailInfo is read. Any other detail type, or a null log, gives empty
            // sheets.
            return parseSheets(((TCLogDetailInfo) detail).getRows());
        }
        return new Sheets();
    }

    private static WBLogDetailInfo getWBDetail(BOTPLog wbLog) {
        LogDetailInfo detail = wbLog == null ? null : wbLog.getDetailInfo();
        return detail instanceof WBLogDetailInfo ? (WBLogDetailInfo) detail : null;
    }

    /**
     * Adds to the sheets the rows of the other sheets they do not have.
     */
    private static Sheets merge(Sheets sheets, Sheets others) {
        if (others == null) {
            return sheets;
        }
        for (Sheet other : others.values()) {
            Sheet sheet = sheets.getOrCreate(other.getBillId());
            for (Row row : other.getRows().values()) {
                // A row already present wins, and the other row is not merged into it even when
                // its items differ.
                if (!sheet.getRows().containsKey(row.getLinkId())) {
                    sheet.getRows().put(row.getLinkId(), row);
                }
            }
        }
        return sheets;
    }

    private static String toJson(Sheets sheets, Collection<Long> ruleVerIds, boolean withWRules) {
        JSONArray sheetArray = new JSONArray();
        if (sheets != null) {
            for (Sheet sheet : sheets.values()) {
                JSONObject sheetObj = new JSONObject(true);
                sheetObj.put("billId", toText(sheet.getBillId()));
                JSONArray rows = new JSONArray();
                for (Row row : sheet.getRows().values()) {
                    JSONObject rowObj = new JSONObject(true);
                    rowObj.put("id", toJson(row.getId()));
                    rowObj.put("sId", toJson(row.getSId()));
                    rowObj.put("trackerId", toText(row.getTrackerId()));
                    if (withWRules) {
                        JSONArray wrules = new JSONArray();
                        for (WRule wRule : row.getWrules().values()) {
                            if (ruleVerIds == null || ruleVerIds.contains(wRule.getRuleVerId())) {
                                wrules.add(toJson(wRule));
                            }
                        }
                        rowObj.put("wrules", wrules);
                    }
                    rows.add(rowObj);
                }
                sheetObj.put("rows", rows);
                sheetArray.add(sheetObj);
            }
        }
        return sheetArray.toJSONString();
    }

    private static JSONObject toJson(WRule wRule) {
        JSONObject obj = new JSONObject(true);
        obj.put("verId", toText(wRule.getRuleVerId()));
        obj.put("itemId", toText(wRule.getRuleItemId()));
        obj.put("val", toText(wRule.getVal()));
        // val goes through toText and cVal through toPlain. A decimal val of 1E+3 is written as
        // "1000".
        obj.put("cVal", toPlain(wRule.getCVal()));
        obj.put("sRows", toJson(wRule.getCurrSourceRows().values()));
        return obj;
    }

    private static JSONArray toJson(Collection<WSRow> wsRows) {
        JSONArray rows = new JSONArray();
        for (WSRow wsRow : wsRows) {
            JSONObject obj = new JSONObject(true);
            obj.put("sId", toJson(wsRow.getSId()));
            obj.put("val", toText(wsRow.getVal()));
            obj.put("cVal", toPlain(wsRow.getCVal()));
            obj.put("wbSnapId", toText(wsRow.getWbSnapId()));
            rows.add(obj);
        }
        return rows;
    }

    private static WRule toWRule(JSONObject obj) {
        WRule wRule = new WRule();
        wRule.setRuleVerId(toLong(obj.get("verId")));
        wRule.setRuleItemId(toLong(obj.get("itemId")));
        wRule.setVal(toDecimal(obj.get("val")));
        // cVal reads back as whatever JSON held, so a data entity comes back as its key and a
        // number as text, not as the original object.
        wRule.setCVal(obj.get("cVal"));
        JSONArray sRows = obj.getJSONArray("sRows");
        if (sRows != null) {
            for (int i = 0; i < sRows.size(); i++) {
                JSONObject rowObj = sRows.getJSONObject(i);
                WSRow wsRow = new WSRow();
                wsRow.setSId(toRowId(rowObj.getJSONArray("sId")));
                wsRow.setVal(toDecimal(rowObj.get("val")));
                // The log keeps one value per source row, so the real value starts equal to it.
                wsRow.setRealVal(wsRow.getVal());
                wsRow.setCVal(rowObj.get("cVal"));
                wsRow.setWbSnapId(toLong(rowObj.get("wbSnapId")));
                wRule.getCurrSourceRows().put(wsRow.getSId(), wsRow);
            }
        }
        return wRule;
    }

    private static JSONArray toJson(RowId rowId) {
        if (rowId == null) {
            // A missing row id is written as JSON null and reads back as null.
            return null;
        }
        JSONArray ids = new JSONArray();
        ids.add(toText(rowId.getMainTableId()));
        ids.add(toText(rowId.getBillId()));
        ids.add(toText(rowId.getTableId()));
        ids.add(toText(rowId.getEntryId()));
        return ids;
    }

    private static RowId toRowId(JSONArray ids) {
        // Fewer than four ids gives null rather than a partial id. Entries past the fourth are
        // ignored.
        if (ids == null || ids.size() < 4) {
            return null;
        }
        return new RowId(toLong(ids.get(0)), toLong(ids.get(1)), toLong(ids.get(2)), toLong(ids.get(3)));
    }

    /**
     * A value as JSON can keep it: a data entity as its key, a localized text as its text, a
     * number as text.
     */
    private static Object toPlain(Object value) {
        if (value instanceof DynamicObject) {
            // The key goes through toPlain again, so a numeric key is written as text.
            return toPlain(((DynamicObject) value).getPkValue());
        }
        if (value instanceof ILocaleString) {
            return value.toString();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Number) {
            return value.toString();
        }
        // Maps and collections become a JSON string, which is not parsed back on read.
        if (value instanceof Map || value instanceof Collection) {
            return JSON.toJSONString(value);
        }
        return value;
    }

    private static String toText(Object value) {
        if (value == null) {
            return null;
        }
        // toPlainString avoids exponent form: new BigDecimal("1E+3") gives "1000".
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    private static Long toLong(Object value) {
        // Blank text counts as missing. A fractional Number is truncated by longValue, so 2.9
        // gives 2, and non-numeric text throws NumberFormatException.
        if (value == null || StringUtils.isBlank(value.toString())) {
            return null;
        }
        return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString());
    }

    private static BigDecimal toDecimal(Object value) {
        if (value == null || StringUtils.isBlank(value.toString())) {
            // A missing value reads back as zero, not null, so a null val does not survive a round
            // trip.
            return BigDecimal.ZERO;
        }
        return new BigDecimal(value.toString());
    }
}
