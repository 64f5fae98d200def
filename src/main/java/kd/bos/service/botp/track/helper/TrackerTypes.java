package kd.bos.service.botp.track.helper;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

/**
 * The entity types the tracker records of one target bill type are kept in, and their fields:
 * <ul>
 * <li>the snapshot (botp_snapshot, in the link set's tracker table): one record per link of a target
 * row to a source row (target table, bill and row id; source table, bill and row id), with the
 * entry wbsnapentity (in the link set's write-back snapshot table) holding what each write-back item
 * wrote to which source row;</li>
 * <li>the entry tracker (botp_snapshot_tc): the same records without the entry, as saved and
 * deleted;</li>
 * <li>the write-back snapshot item (botp_snapshot_wb): the entry's rows as records of their own, as
 * saved and deleted (the link record's id in fid, the row's own id in fentryid);</li>
 * <li>the bill tracker (botp_billtracker, shared by all bill types): one record per target bill and
 * source bill linked.</li>
 * </ul>
 * Fields are found by their column (fstableid, fsbillid, ...), as the module's SQL names them, so
 * the property names of the metadata do not matter; the getters name the column they stand for.
 */
public class TrackerTypes {

    /** The entity number of the bill tracker. */
    public static final String BILL_TRACKER_ENTITY = "botp_billtracker";

    /** The entry of the snapshot holding the write-back items. */
    public static final String WB_SNAP_ENTRY = "wbsnapentity";

    // columns of the tracker records (snapshot head and entry tracker)
    public static final String COL_STABLEID = "fstableid";
    public static final String COL_SBILLID = "fsbillid";
    public static final String COL_SID = "fsid";
    public static final String COL_TTABLEID = "fttableid";
    public static final String COL_TBILLID = "ftbillid";
    public static final String COL_TID = "ftid";

    // columns of the write-back snapshot items
    public static final String COL_ID = "fid";
    public static final String COL_SEQ = "fseq";
    public static final String COL_RULEVERID = "fruleverid";
    public static final String COL_RULEITEMID = "fruleitemid";
    public static final String COL_OPERATE = "foperate";
    public static final String COL_WRITEVALUE = "fwritevalue";

    // columns of the bill tracker
    public static final String COL_CREATETIME = "fcreatetime";

    /** Bill tracker column names, as BillTracker reads and writes them. */
    public static final String BT_STABLEID = COL_STABLEID;
    public static final String BT_SBILLID = COL_SBILLID;
    public static final String BT_TTABLEID = COL_TTABLEID;
    public static final String BT_TBILLID = COL_TBILLID;
    public static final String BT_CREATETIME = COL_CREATETIME;

    private MainEntityType snapshotType;

    private MainEntityType entryTrackerType;

    private MainEntityType wbItemType;

    private MainEntityType billTrackerType;

    /**
     * Any of the three types may be null. The column getters then return null through
     * findProperty, but getSnapshotWbEntryType and getSS_wbEntryProp dereference the snapshot type
     * and fail. The bill tracker type is not passed in because it is shared and loaded on demand.
     */
    public TrackerTypes(MainEntityType snapshotType, MainEntityType entryTrackerType, MainEntityType wbItemType) {
        this.snapshotType = snapshotType;
        this.entryTrackerType = entryTrackerType;
        this.wbItemType = wbItemType;
    }

    /**
     * The snapshot: link records with their write-back items (entry wbsnapentity).
     */
    public MainEntityType getSnapshotType() {
        return snapshotType;
    }

    /**
     * The link records alone.
     */
    public MainEntityType getEntryTrackerType() {
        return entryTrackerType;
    }

    /**
     * The write-back items alone.
     */
    public MainEntityType getWbItemType() {
        return wbItemType;
    }

    /**
     * The bill tracker (botp_billtracker), read from the metadata on first use.
     */
    public synchronized MainEntityType getBillTrackerType() {
        // Synchronized so that concurrent first calls read the metadata once and all callers see
        // the same instance. A null result from the cache is not kept, so the next call reads the
        // metadata again.
        if (billTrackerType == null) {
            billTrackerType = EntityMetadataCache.getDataEntityType(BILL_TRACKER_ENTITY);
        }
        return billTrackerType;
    }

    /**
     * The entry of the snapshot holding the write-back items.
     */
    public EntryType getSnapshotWbEntryType() {
        // Looks the entry up by name among the snapshot's own properties first and falls back to
        // findProperty.
        IDataEntityProperty prop = snapshotType.getProperties().get(WB_SNAP_ENTRY);
        if (prop == null) {
            prop = snapshotType.findProperty(WB_SNAP_ENTRY);
        }
        // If neither lookup yields an entry property, this throws: a NullPointerException when
        // nothing is found, a ClassCastException when the property is not an entry.
        return (EntryType) ((EntryProp) prop).getItemType();
    }

    public DynamicProperty getSS_wbEntryProp() {
        IDataEntityProperty prop = snapshotType.getProperties().get(WB_SNAP_ENTRY);
        // Uses the same lookup order as getSnapshotWbEntryType but returns the entry property
        // itself rather than its row type.
        return (DynamicProperty) (prop == null ? snapshotType.findProperty(WB_SNAP_ENTRY) : prop);
    }

    // ------------------------------------------------------------------ snapshot head (SS_)

    public DynamicProperty getSS_sTableIdProp() {
        return findProperty(snapshotType, COL_STABLEID);
    }

    public DynamicProperty getSS_sBillIdProp() {
        return findProperty(snapshotType, COL_SBILLID);
    }

    public DynamicProperty getSS_sIdProp() {
        return findProperty(snapshotType, COL_SID);
    }

    public DynamicProperty getSS_tTableIdProp() {
        return findProperty(snapshotType, COL_TTABLEID);
    }

    public DynamicProperty getSS_tBillIdProp() {
        return findProperty(snapshotType, COL_TBILLID);
    }

    public DynamicProperty getSS_tIdProp() {
        return findProperty(snapshotType, COL_TID);
    }

    // ------------------------------------------------------------------ snapshot entry (SE_)

    public DynamicProperty getSE_ruleVerIdProp() {
        // Each SE_ getter resolves the entry type again and then scans its properties, so callers
        // reading many rows should keep the returned property.
        return findProperty(getSnapshotWbEntryType(), COL_RULEVERID);
    }

    public DynamicProperty getSE_ruleItemIdProp() {
        return findProperty(getSnapshotWbEntryType(), COL_RULEITEMID);
    }

    public DynamicProperty getSE_sTableIdProp() {
        return findProperty(getSnapshotWbEntryType(), COL_STABLEID);
    }

    public DynamicProperty getSE_sBillIdProp() {
        return findProperty(getSnapshotWbEntryType(), COL_SBILLID);
    }

    public DynamicProperty getSE_sIdProp() {
        return findProperty(getSnapshotWbEntryType(), COL_SID);
    }

    public DynamicProperty getSE_writeValueProp() {
        return findProperty(getSnapshotWbEntryType(), COL_WRITEVALUE);
    }

    // ------------------------------------------------------------------ entry tracker (TC_)

    public DynamicProperty getTC_sTableIdProp() {
        return findProperty(entryTrackerType, COL_STABLEID);
    }

    public DynamicProperty getTC_sBillIdProp() {
        return findProperty(entryTrackerType, COL_SBILLID);
    }

    public DynamicProperty getTC_sIdProp() {
        return findProperty(entryTrackerType, COL_SID);
    }

    public DynamicProperty getTC_tTableIdProp() {
        return findProperty(entryTrackerType, COL_TTABLEID);
    }

    public DynamicProperty getTC_tBillIdProp() {
        return findProperty(entryTrackerType, COL_TBILLID);
    }

    public DynamicProperty getTC_tIdProp() {
        return findProperty(entryTrackerType, COL_TID);
    }

    // ------------------------------------------------------------------ write-back item (WB_)

    /**
     * The id of the link record the item belongs to (column fid).
     */
    public DynamicProperty getWB_trackerIdProp() {
        // Here fid holds the id of the owning link record, not the item's own id, which sits in
        // fentryid.
        return findProperty(wbItemType, COL_ID);
    }

    public DynamicProperty getWB_seqProp() {
        return findProperty(wbItemType, COL_SEQ);
    }

    public DynamicProperty getWB_ruleVerIdProp() {
        return findProperty(wbItemType, COL_RULEVERID);
    }

    public DynamicProperty getWB_ruleItemIdProp() {
        return findProperty(wbItemType, COL_RULEITEMID);
    }

    public DynamicProperty getWB_operateProp() {
        return findProperty(wbItemType, COL_OPERATE);
    }

    public DynamicProperty getWB_sTableIdProp() {
        return findProperty(wbItemType, COL_STABLEID);
    }

    public DynamicProperty getWB_sBillIdProp() {
        return findProperty(wbItemType, COL_SBILLID);
    }

    public DynamicProperty getWB_sIdProp() {
        return findProperty(wbItemType, COL_SID);
    }

    public DynamicProperty getWB_writeValueProp() {
        return findProperty(wbItemType, COL_WRITEVALUE);
    }

    /**
     * The property of the type stored in the given column: the property whose alias is the column
     * (case ignored); failing that, the property named as the column without its leading "f"
     * (fsbillid: sbillid). Null when there is none.
     */
    public static DynamicProperty findProperty(DynamicObjectType type, String column) {
        // A missing type yields null instead of throwing, the same as a missing column.
        if (type == null) {
            return null;
        }
        // Alias matches are tried over all properties before any name match. Within each pass the
        // first property in the type's order wins.
        for (IDataEntityProperty prop : type.getProperties()) {
            if (StringUtils.equalsIgnoreCase(prop.getAlias(), column)) {
                // Assumes the properties are DynamicProperty instances; any other kind would throw
                // a ClassCastException here.
                return (DynamicProperty) prop;
            }
        }
        // Strips one leading f or F, so fsbillid becomes sbillid. A column that is just "f" is
        // kept whole, so the name is never empty.
        String name = column.length() > 1 && (column.charAt(0) == 'f' || column.charAt(0) == 'F')
                ? column.substring(1) : column;
        for (IDataEntityProperty prop : type.getProperties()) {
            if (StringUtils.equalsIgnoreCase(prop.getName(), name)) {
                return (DynamicProperty) prop;
            }
        }
        return null;
    }
}
