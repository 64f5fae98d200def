package kd.bos.form.operate.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.botp.BusinessFlowDataService;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.LookTrackerArgs;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;

/**
 * The track-down operation: the rows made from the selected bills downstream (only the direct
 * targets unless istrackall), shown in botp_lookuptracker as link-down nodes (lookuptype lookdown).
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
        if (!checkLookTrackParams(args, false)) {
            return null;
        }
        List<BFRowLinkDownNode> nodes = new ArrayList<>();
        for (BFRowLinkDownNode node : new BusinessFlowDataService().loadBillLinkDownNodes(args.getEntityNumber(),
                args.getBillIds().toArray(new Long[0]), !isTrackAll()).values()) {
            if (!node.getTNodes().isEmpty()) {
                nodes.add(node);
                getTrackResult().getSuccessPkIds().add(node.getRowId().getBillId());
            }
        }
        return nodes.isEmpty() ? null : SerializationUtils.serializeToBase64(nodes);
    }
}
