package kd.bos.form.operate.botp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.botp.BusinessFlowDataService;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.LookTrackerArgs;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.list.IListView;

/**
 * The track-down operation: the rows made from the selected bills downstream (only the direct
 * targets unless istrackall; from a list searching by entry, only those made from the picked entry
 * rows), shown in botp_lookuptracker as link-down nodes (lookuptype lookdown).
 */
public class TrackDown extends TrackUp {
    private static final long serialVersionUID = -3371405187730945108L;

    @Override
    protected String getLookUpType() {
        return "lookdown";
    }

    @Override
    protected String loadAndSeriLinkNodes() {
        LookTrackerArgs args = thirdTrackUpManage.getLookTrackParams();
        if (!checkLookTrackParams(args, isSearchEntry())) {
            return null;
        }
        BusinessFlowDataService service = new BusinessFlowDataService();
        Long[] billIds = args.getBillIds().toArray(new Long[0]);
        // searching by entry: only the rows made from the picked entry rows (and downstream of them)
        Set<BFRowId> rowTargets = new HashSet<>();
        // rowTargets is filled only for an entry search from a list. The filter below runs under
        // the same test, so an empty set never empties nodes in other cases.
        if (isSearchEntry() && getView() instanceof IListView) {
            service.loadTargetRowIds(args.getEntityNumber(), args.getEntryKey(), billIds, args.getEntityIds().toArray(new Long[0]))
                    .forEach(link -> rowTargets.add(link.getId()));
        }
        List<BFRowLinkDownNode> nodes = new ArrayList<>();
        // The last argument asks for direct targets only, unless istrackall is set.
        for (BFRowLinkDownNode node : service.loadBillLinkDownNodes(args.getEntityNumber(), billIds, !isTrackAll()).values()) {
            if (isSearchEntry() && getView() instanceof IListView) {
                // Narrows each node's targets in place to rows made from the picked entry rows.
                node.getTNodes().keySet().retainAll(rowTargets);
            }
            // Nodes left with no targets are dropped, and their bills are not counted as
            // successful.
            if (!node.getTNodes().isEmpty()) {
                nodes.add(node);
                getTrackResult().getSuccessPkIds().add(node.getRowId().getBillId());
            }
        }
        return nodes.isEmpty() ? null : SerializationUtils.serializeToBase64(nodes);
    }
}
