/*
 * Gathers what one write-back against a single source bill type needs: the compiled rules by id,
 * the source main type taken from them, the fields to select, and the source bill ids, entry ids
 * and entry types to load. It also carries the tracker context, link item context, tracker result
 * and db service given at construction, so the write-back engine reads and writes through one
 * object. buildSrcBillInfoKey() names this context's entry in the result's source bill map.
 */
package kd.bos.service.botp.track;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.service.botp.track.helper.BFTrackerDbService;
import kd.bos.service.botp.track.helper.WRuleCompiler;

/**
 * 一次反写（一个源单类型的一组反写规则）的上下文：规则、要读取的源单及其行、读取源单用的类型
 */
public class WriteBackContext {

    private BFTrackerContext trackerContext;
    private LinkItemContext linkItemContext;
    private BFTrackerResult trackerResult;
    private BFTrackerDbService dbService;

    /**
     * Rule id to compiled rule; setRules replaces the whole map.
     */
    private Map<Long, WRuleCompiler> rules = new HashMap<>();
    private BillEntityType srcMainType;
    private BillEntityType srcSubMainType;
    /**
     * The setter stores the given list itself.
     */
    private List<String> srcSelectFields = new ArrayList<>();

    /** 源单id */
    private Set<Long> srcBillIds = new HashSet<>();
    /** 源单行id，按行所在的关联表id分组 */
    private Map<Long, Set<Long>> srcEntryIds = new HashMap<>();
    /** 读取源单用的分录类型，按分录标识 */
    private Map<String, EntryType> srcEntryTypes = new HashMap<>();

    public WriteBackContext(BFTrackerContext trackerContext, LinkItemContext linkItemContext,
            BFTrackerResult trackerResult, BFTrackerDbService dbService) {
        this.trackerContext = trackerContext;
        this.linkItemContext = linkItemContext;
        this.trackerResult = trackerResult;
        this.dbService = dbService;
    }

    public BFTrackerContext getTrackerContext() {
        return trackerContext;
    }

    public LinkItemContext getLinkItemContext() {
        return linkItemContext;
    }

    public BFTrackerResult getTrackerResult() {
        return trackerResult;
    }

    public BFTrackerDbService getDbService() {
        return dbService;
    }

    public Map<Long, WRuleCompiler> getRules() {
        return rules;
    }

    /**
     * The rules all write back to one source bill type, which becomes the source main type.
     */
    public void setRules(Map<Long, WRuleCompiler> rules) {
        // A null map becomes an empty one, and srcMainType is reset before the loop.
        this.rules = rules == null ? new HashMap<>() : rules;
        this.srcMainType = null;
        // Only the first rule in iteration order sets the source type, because the loop breaks
        // after one pass; an empty map leaves it null. When that rule carries no type, it is
        // fetched from the metadata cache by source entity number and cast to BillEntityType.
        for (WRuleCompiler rule : this.rules.values()) {
            this.srcMainType = rule.getSourceMainType();
            if (this.srcMainType == null) {
                this.srcMainType = (BillEntityType) EntityMetadataCache.getDataEntityType(rule.getSourceEntityNumber());
            }
            break;
        }
    }

    public BillEntityType getSrcMainType() {
        return srcMainType;
    }

    /** 只含反写需要的字段的源单类型（分录上带有源单id字段 billid） */
    public BillEntityType getSrcSubMainType() {
        return srcSubMainType;
    }

    public void setSrcSubMainType(BillEntityType srcSubMainType) {
        this.srcSubMainType = srcSubMainType;
    }

    public List<String> getSrcSelectFields() {
        return srcSelectFields;
    }

    public void setSrcSelectFields(List<String> srcSelectFields) {
        this.srcSelectFields = srcSelectFields;
    }

    public Set<Long> getSrcBillIds() {
        return srcBillIds;
    }

    public Map<Long, Set<Long>> getSrcEntryIds() {
        return srcEntryIds;
    }

    public Map<String, EntryType> getSrcEntryTypes() {
        return srcEntryTypes;
    }

    /**
     * The key of the source bills' cache in the tracker result: the source type and the fields
     * read, so write-backs that read the same fields of the same source type share the loaded
     * bills and their written values add up.
     */
    public String buildSrcBillInfoKey() {
        // The TreeSet sorts and removes duplicate field names, so type "bill" with fields [qty,
        // amount, qty] yields "bill|amount,qty" whatever the list order; a null source type gives
        // "|amount,qty".
        StringBuilder key = new StringBuilder(srcMainType == null ? "" : srcMainType.getName());
        key.append('|');
        key.append(String.join(",", new TreeSet<>(srcSelectFields)));
        return key.toString();
    }
}
