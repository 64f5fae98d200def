/*
 * Gathers the link rows around the selected bills: the rows they were pushed from, plus every row
 * reached by walking their link-down nodes one level at a time. It hands the rows to the tracker
 * page as one Base64 string, or null when there is nothing to show.
 */
package kd.bos.form.operate.botp;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.botp.BusinessFlowDataService;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.LookTrackerArgs;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;

/**
 * The whole-flow track: every link up the flow from the selected bills and down it, shown in
 * botp_lookuptracker as the links' rows (lookuptype lookall).
 */
public class TrackAll extends TrackUp {
    private static final long serialVersionUID = 5028640957313384163L;

    @Override
    protected String getLookUpType() {
        return "lookall";
    }

    @Override
    protected String loadAndSeriLinkNodes() {
        LookTrackerArgs args = thirdTrackUpManage.getLookTrackParams();
        if (!checkLookTrackParams(args, false)) {
            return null;
        }
        BusinessFlowDataService service = new BusinessFlowDataService();
        Long[] billIds = args.getBillIds().toArray(new Long[0]);
        // The linked set keeps the order in which rows are first met and drops a pair it already
        // holds, so the source rows come first and no row repeats.
        Set<BFRow> rows = new LinkedHashSet<>(service.loadSourceRowIds(args.getEntityNumber(), null, billIds));
        List<BFRowLinkDownNode> level = new ArrayList<>(service.loadBillLinkDownNodes(args.getEntityNumber(), billIds, false).values());
        while (!level.isEmpty()) {
            List<BFRowLinkDownNode> next = new ArrayList<>();
            for (BFRowLinkDownNode node : level) {
                for (BFRowLinkDownNode target : node.getTNodes().values()) {
                    // A target goes on to the next level only when its pair with this node's row
                    // is new, so the walk ends once a level adds no new pair, even where links
                    // loop back.
                    if (rows.add(new BFRow(target.getRowId(), node.getRowId()))) {
                        next.add(target);
                    }
                }
            }
            level = next;
        }
        if (rows.isEmpty()) {
            return null;
        }
        getTrackResult().getSuccessPkIds().addAll(args.getBillIds());
        return SerializationUtils.serializeToBase64(new ArrayList<>(rows));
    }
}
