package kd.bos.service.botp.track;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

/**
 * IBFTrackerEngineProxy over BFTrackerEngine. The engine's id-based preparePropertys switches
 * linking off when the bills have no link snapshot yet (the first save of a pushed bill) or when
 * no id is given; such calls take the field-keys path instead, so the new links are recorded and
 * written back.
 */
public class BFTrackerEngineProxy implements IBFTrackerEngineProxy {

    /**
     * Calls made before init go to this default engine.
     */
    private BFTrackerEngine engine = new BFTrackerEngine();

    @Override
    public void init(MainEntityType mainEntityType, BFTrackerOpType opType, Map<String, Object> opMeta,
            OperateOption option) {
        // A null op type becomes Unknown and a null option a fresh default. The operation context
        // is always null here, so the engine's context falls back to the bill parameter for
        // logging.
        this.engine = new BFTrackerEngine(mainEntityType, opType == null ? BFTrackerOpType.Unknown : opType, opMeta,
                null, option == null ? OperateOption.create() : option);
    }

    @Override
    public void preparePropertys(Object[] billIds, List<String> fieldKeys) {
        // The engine appends to the list it is given; a missing list gets a fresh one.
        List<String> keys = fieldKeys == null ? new ArrayList<>() : fieldKeys;
        if (billIds == null || billIds.length == 0) {
            engine.preparePropertys(keys);
            return;
        }
        // Read before the id-based call, because that call may switch needLink off.
        boolean linking = engine.needLink;
        engine.preparePropertys(billIds, keys);
        if (linking && !engine.needLink) {
            // No snapshot yet for these bills: link them from their link entries.
            engine.needLink = true;
            engine.preparePropertys(keys);
        }
    }

    @Override
    public void execute(DynamicObject[] dataEntities) {
        // A null array becomes an empty one, so the engine never receives null.
        engine.execute(dataEntities == null ? new DynamicObject[0] : dataEntities);
    }

    @Override
    public void saveBeforeTrans() {
        engine.saveBeforeTrans();
    }

    @Override
    public void saveBeginTrans() {
        engine.saveBeginTrans();
    }

    @Override
    public void saveTrans() {
        engine.saveTrans();
    }

    @Override
    public void saveAfterTrans() {
        engine.saveAfterTrans();
    }

    @Override
    public void saveFinally() {
        engine.saveFinally();
    }

    @Override
    public void rollbackSave() {
        engine.rollbackSave();
    }

    @Override
    public void release() {
        engine.release();
    }
}
