package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.PageDataCache;

/**
 * The arguments of a draw: the source rows chosen in the source list, the open target bill's page
 * that they fill, and the target entries that are emptied before the drawn rows go in.
 */
public class DrawArgs extends AbstractConvertServiceArgs {
    /**
     * Starts as an empty list rather than null.
     */
    private List<ListSelectedRow> selectedRows = new ArrayList<>();
    private String targetPageId;
    /**
     * Starts as an empty list, so by default no target entry is cleared.
     */
    private List<String> clearEntrys = new ArrayList<>();
    private boolean buildConvReport;

    public List<ListSelectedRow> getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(List<ListSelectedRow> selectedRows) {
        this.selectedRows = selectedRows;
    }

    public String getTargetPageId() {
        return targetPageId;
    }

    public void setTargetPageId(String targetPageId) {
        this.targetPageId = targetPageId;
    }

    /** The live list of the target entry keys whose rows are removed before the draw. */
    public List<String> getClearEntrys() {
        return clearEntrys;
    }

    public void setClearEntrys(List<String> clearEntrys) {
        this.clearEntrys = clearEntrys;
    }

    public boolean isBuildConvReport() {
        return buildConvReport;
    }

    public void setBuildConvReport(boolean buildConvReport) {
        this.buildConvReport = buildConvReport;
    }

    /**
     * The data of the open target bill, read from its page (the target page id) as the target
     * entity type; refLoader fills the referenced data of the bill. Null when the page holds no
     * data.
     */
    public DynamicObject getTargetDataEntity(BiFunction<List<Object>, IDataEntityType, ?> refLoader) {
        return loadPageDataEntity(getTargetEntityNumber(), targetPageId, refLoader);
    }

    /**
     * Returns null for a blank page id or entity number before any metadata lookup. It also
     * returns null when the page cache holds nothing for the page.
     */
    static DynamicObject loadPageDataEntity(String entityNumber, String pageId,
            BiFunction<List<Object>, IDataEntityType, ?> refLoader) {
        if (StringUtils.isBlank(pageId) || StringUtils.isBlank(entityNumber)) {
            return null;
        }
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        DynamicObject dataEntity = PageDataCache.get(pageId, mainType);
        if (dataEntity != null && refLoader != null) {
            // The loader gets a new modifiable list that holds only this entity. Its return value
            // is ignored.
            refLoader.apply(new ArrayList<>(Collections.singletonList(dataEntity)), mainType);
        }
        return dataEntity;
    }
}
