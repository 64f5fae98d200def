/*
 * Gathers the bills that a link-tracking form can reach from its current row nodes, grouped by
 * table id into SearchLinkBill entries. findMainTableIds chooses a downstream or upstream walk
 * from the flags on the edit plugin. Each walk flattens the reached nodes and skips rows without a
 * table id. It resolves each remaining table id to its entry entity key through the conversion
 * metadata service. Row and key then go to SearchLinkBill.addTableBillId.
 */
package kd.bos.form.plugin.botp.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.SearchLinkBill;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.botp.LookUpTrackerEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

public class LookUpTrackerUtil {
    /**
     * Resource project name passed to ResManager when loading the error text.
     */
    private static final String BOS_BOTP_FORMPLUGIN = "bos-botp-formplugin";
    private static final Log log = LogFactory.getLog(LookUpTrackerUtil.class);
    /**
     * Supplies the direction flags and the root node lists that both walks read.
     */
    private LookUpTrackerEdit lookUpTrackerEdit;
    private IFormView view;

    public LookUpTrackerUtil(LookUpTrackerEdit lookUpTrackerEdit, IFormView view) {
        this.lookUpTrackerEdit = lookUpTrackerEdit;
        this.view = view;
    }

    public Map<Long, SearchLinkBill> findMainTableIds() {
        // The downstream check runs first, so it wins when both flags are set; with neither flag
        // set, the downstream walk is still used.
        if (lookUpTrackerEdit.isLookDown()) {
            return findLookDownMainTableIds();
        } else if (lookUpTrackerEdit.isLookUp()) {
            return findLookUpMainTableIds();
        }
        return findLookDownMainTableIds();
    }

    public Map<Long, SearchLinkBill> findLookDownMainTableIds() {
        List<BFRowLinkDownNode> linkDownNodes = lookUpTrackerEdit.getLinkDownNodes();
        List<BFRowLinkDownNode> targetNodes = new ArrayList<>();
        for (BFRowLinkDownNode node : linkDownNodes) {
            // Nodes reached from several roots are added once per root.
            targetNodes.addAll(node.findAllChildNodes());
        }
        Map<Long, SearchLinkBill> targetTableIds = new HashMap<>();
        for (BFRowLinkDownNode targetNode : targetNodes) {
            BFRowId rowId = targetNode.getRowId();
            // A row without a table id cannot be mapped to an entity, so it is skipped rather than
            // passed to getEntryKey.
            if (rowId.getTableId() == null) {
                continue;
            }
            // Metadata is loaded once per node, so rows of the same table repeat the load.
            String entityKey = getEntryKey(rowId.getTableId());
            SearchLinkBill.addTableBillId(targetTableIds, rowId, entityKey);
        }
        return targetTableIds;
    }

    public Map<Long, SearchLinkBill> findLookUpMainTableIds() {
        List<BFRowLinkUpNode> linkDownNodes = lookUpTrackerEdit.getLinkUpNodes();
        List<BFRowLinkUpNode> targetNodes = new ArrayList<>(8);
        for (BFRowLinkUpNode node : linkDownNodes) {
            // Mirrors the downstream walk, collecting source nodes instead of child nodes.
            targetNodes.addAll(node.findAllSourceNodes());
        }
        Map<Long, SearchLinkBill> targetTableIds = new HashMap<>();
        for (BFRowLinkUpNode targetNode : targetNodes) {
            BFRowId rowId = targetNode.getRowId();
            if (rowId.getTableId() == null) {
                continue;
            }
            String entityKey = getEntryKey(rowId.getTableId());
            SearchLinkBill.addTableBillId(targetTableIds, rowId, entityKey);
        }
        return targetTableIds;
    }

    /**
     * 获取分录实体标识
     */
    private String getEntryKey(Long tableId) {
        TableDefine tableDefine = ConvertMetaServiceHelper.loadTableDefine(tableId);
        if (tableDefine == null) {
            // A missing table definition aborts the whole lookup with the table id in the message
            // instead of skipping the row.
            throw new KDBizException(String.format(ResManager.loadKDString("获取的实体表格信息为空，实体id：%s", "LookUpTrackerUtil_0", BOS_BOTP_FORMPLUGIN), tableId));
        }
        return tableDefine.getEntityKey();
    }

}
