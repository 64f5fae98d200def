/*
 * Records links and writes back source bills for target bills handled by one operation controller.
 * execute first gives every bill an id, generating one where it is missing. Then, for each link
 * set item whose context can be created, it runs the bills in batches of 500 through
 * BFTrackBatchExecuter, one batch after another. When more than 500 bills come in, each batch also
 * gets the linked row ids of all other pages. The first failed batch rethrows its exception and
 * ends the run; after all items, the shared BillTrackerBuilder builds the bill-level trackers into
 * the result.
 */
package kd.bos.service.botp.track;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.log.BOTPLog;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.service.botp.track.actions.BFTrackBatchExecuter;
import kd.bos.service.botp.track.helper.BFTrackerDbService;
import kd.bos.service.botp.track.helper.BillTrackerBuilder;
import kd.bos.service.botp.track.opcontroller.IOpController;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * 关联处理器：对一批同一操作方式（操作控制器）的目标单，按关联主实体、分批次记录关联关系并反写源单；
 * 全部批次完成后同步单据关联记录。任一批次失败则抛出异常，操作回滚。
 */
public class WriteBacker implements BFTracker {

    /** 每批处理的目标单数 */
    private static final int BATCH_SIZE = 500;

    protected BFTrackerContext trackerContext;
    protected BFTrackerResult trackerResult;
    /**
     * Created anew by each execute or retry call and shared by every link item and batch of that
     * call; its skip flag ends both loops in execute.
     */
    protected BFTrackerOpContext trackerOpContext;
    protected IOpController opController;
    /**
     * Used here to read snapshot row ids, and also handed to the BillTrackerBuilder.
     */
    protected BFTrackerDbService dbService;

    public WriteBacker(BFTrackerContext trackerContext, BFTrackerResult trackerResult, IOpController opController,
            BFTrackerDbService dbService) {
        this.trackerContext = trackerContext;
        this.trackerResult = trackerResult;
        this.opController = opController;
        this.dbService = dbService;
    }

    @Override
    public void execute(DynamicObject[] dataEntities) {
        // With no bills, it returns before the op context is created or any bill gets an id.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        this.trackerOpContext = new BFTrackerOpContext(this.trackerContext, this.opController);
        // Ids are taken in bill order, so billIds[i] belongs to dataEntities[i]; the batch slices
        // below rely on that pairing.
        Long[] billIds = new Long[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            billIds[i] = getPKValue(dataEntities[i]);
        }
        this.trackerOpContext.setDataEntities(dataEntities);
        this.trackerOpContext.setBillIds(billIds);

        // One builder serves the whole call: every batch of every link item adds to it, and it
        // builds bill trackers only after all items are done.
        BillTrackerBuilder billTrackerBuilder = new BillTrackerBuilder(this.trackerContext, this.dbService);
        for (LinkSetItemElement linkSetItem : this.trackerContext.getLinkSet().getItems()) {
            // The skip flag is checked before each link item as well as before each batch, so a
            // skip raised during one item's batch also stops the remaining items.
            if (this.trackerOpContext.isSkipNextBatch()) {
                break;
            }
            LinkItemContext linkItemContext = LinkItemContext.create(this.trackerContext, this.trackerOpContext,
                    linkSetItem);
            // A null context is logged and the item is skipped rather than treated as an error.
            if (linkItemContext == null) {
                this.trackerContext.getOperateLog().info(String.format(
                        "WriteBacker.execute(), skip link item %s: its entity or link entry is not loaded",
                        linkSetItem.getParentEntityKey()));
                continue;
            }
            // Points the plug-in proxy at this link item and the operation type name before any of
            // its batches run.
            this.trackerContext.getPlugInProxy().setContext(this.trackerContext.getTargetSubMainType(),
                    this.opController.getOpType().name(), linkSetItem);

            // 分页处理时，各批次需要其他页的关联主实体行id：先取全部单据的行id
            Set<Long> allEntryIds = dataEntities.length > BATCH_SIZE
                    ? readEntryIds(linkItemContext, dataEntities) : null;
            // Example: 1201 bills give batches 0, 1 and 2, covering bills 0-499, 500-999 and
            // 1000-1200, since end is clamped by Math.min to the array length.
            int batchIndex = 0;
            for (int start = 0; start < dataEntities.length; start += BATCH_SIZE) {
                if (this.trackerOpContext.isSkipNextBatch()) {
                    break;
                }
                int end = Math.min(start + BATCH_SIZE, dataEntities.length);
                BFTrackerBatchContext batchContext = new BFTrackerBatchContext(batchIndex++,
                        Arrays.copyOfRange(dataEntities, start, end), Arrays.copyOfRange(billIds, start, end));
                // This must run before the other-pages set is built, because that set subtracts
                // the current page's row ids that setCurrPage fills in.
                setCurrPage(linkItemContext, batchContext);
                // allEntryIds exists only with more than 500 bills; with 500 or fewer there is one
                // batch and entryIds stays null. The full set is copied so it stays intact for the
                // next batch, and removing the current page's rows leaves the rows of the other
                // pages.
                if (allEntryIds != null) {
                    Set<Long> otherPageEntryIds = new HashSet<>(allEntryIds);
                    otherPageEntryIds.removeAll(linkItemContext.getCurrPageEntryIds());
                    batchContext.setEntryIds(otherPageEntryIds);
                }

                BFTrackBatchExecuter executer = new BFTrackBatchExecuter(RequestContext.get(), this.trackerContext,
                        this.trackerOpContext, linkItemContext, batchContext, this.trackerResult, billTrackerBuilder);
                // call() is invoked directly on this thread, so batches run strictly in order and
                // a failure is seen before the next batch starts.
                executer.setSyncExecute(true);
                BFTrackerBatchResult batchResult;
                try {
                    batchResult = executer.call();
                } catch (Exception e) {
                    batchResult = new BFTrackerBatchResult();
                    batchResult.setException(e);
                }
                throwIfFailed(batchResult);
            }
        }

        // 单据关联：所有关联主实体的当前关联都已收集
        billTrackerBuilder.buildBillTrackers(this.trackerResult);
    }

    /**
     * Prepares a retry of write-back logs: the operation context the retry's link items are
     * created with. The retry itself is done by WriteBackRetryer.
     */
    public void retry(BOTPLog[] wbLogs) {
        this.trackerOpContext = new BFTrackerOpContext(this.trackerContext, this.opController);
    }

    /**
     * Records the rows of the batch for logging: the linked entity's rows of the bills, and the
     * rows their snapshot holds.
     */
    private void setCurrPage(LinkItemContext linkItemContext, BFTrackerBatchContext batchContext) {
        // Both sets belong to the link item and are reused across its batches, so they are cleared
        // first; otherwise rows of earlier pages would remain and be subtracted from the
        // other-pages set.
        linkItemContext.getCurrPageEntryIds().clear();
        linkItemContext.getCurrPageEntryOids().clear();
        linkItemContext.getCurrPageEntryIds().addAll(readEntryIds(linkItemContext, batchContext.getDataEntities()));
        // Guards against an empty id array; batches built by execute always hold at least one
        // bill.
        if (batchContext.getBillIds().length > 0) {
            linkItemContext.getCurrPageEntryOids().addAll(
                    this.dbService.readSnapshotTIds(batchContext.getBillIds(), linkItemContext.getEntityTableId()));
        }
    }

    /** The linked entity's row ids of the bills. */
    private Set<Long> readEntryIds(LinkItemContext linkItemContext, DynamicObject[] dataEntities) {
        Set<Long> entryIds = new HashSet<>();
        ExtendedDataEntitySet extDataSet = new ExtendedDataEntitySet();
        MainEntityType mainType = this.trackerContext.getTargetSubMainType();
        // Falls back to the first bill's own type, which requires a non-empty array whose bills
        // share that type.
        if (mainType == null) {
            mainType = (MainEntityType) dataEntities[0].getDataEntityType();
        }
        extDataSet.Parse(dataEntities, mainType);
        // Parsing spreads the bills into rows of each entity; only rows of the link item's entity
        // are kept, and rows whose pk is not a Long are dropped.
        for (ExtendedDataEntity extRow : extDataSet.FindByEntityKey(linkItemContext.getEntityType().getName())) {
            Object pk = extRow.getDataEntity().getPkValue();
            if (pk instanceof Long) {
                entryIds.add((Long) pk);
            }
        }
        return entryIds;
    }

    private void throwIfFailed(BFTrackerBatchResult batchResult) {
        Throwable ex = batchResult.getException();
        if (ex == null) {
            return;
        }
        // KDException and other runtime exceptions propagate unchanged; any other throwable,
        // checked or Error, is wrapped in a KDException with the WriteBacker.execute code and its
        // message.
        if (ex instanceof KDException) {
            throw (KDException) ex;
        }
        if (ex instanceof RuntimeException) {
            throw (RuntimeException) ex;
        }
        throw new KDException(ex, new ErrorCode("WriteBacker.execute", ex.getMessage()));
    }

    /**
     * The bill's id; a bill without one (not saved yet) gets it now, so its links and the bill
     * saved carry the same id.
     */
    private static Long getPKValue(DynamicObject dataEntity) {
        // Example: an Integer pk of 7 becomes 7L, and the string "42" becomes 42L. Null, an empty
        // string or 0 get a generated id, which is also written into the bill's primary key
        // property. A non-numeric string makes Long.valueOf throw NumberFormatException.
        Object pk = dataEntity.getPkValue();
        Long id = null;
        if (pk instanceof Long) {
            id = (Long) pk;
        } else if (pk instanceof Number) {
            id = ((Number) pk).longValue();
        } else if (pk != null && !pk.toString().isEmpty()) {
            id = Long.valueOf(pk.toString());
        }
        if (id == null || id == 0L) {
            id = DBServiceHelper.genGlobalLongId();
            dataEntity.set(dataEntity.getDataEntityType().getPrimaryKey(), id);
        }
        return id;
    }
}
