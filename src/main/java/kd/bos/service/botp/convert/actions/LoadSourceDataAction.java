/*
 * Loads the source bill rows for a conversion and publishes them through the rule's LinkEntityMap
 * for later actions. A plugin may replace the select string and filters before the load. The
 * matching rows are counted first, and a business exception stops the load when the limit check is
 * on and the count is over the configured maximum. Rows are read through one of three query paths,
 * chosen by the rule's only-read-bill-table option, its reference id properties and a custom
 * parameter. The rows, a field-key-to-property dictionary, multi-basedata numbers and push report
 * state are recorded afterwards.
 */
package kd.bos.service.botp.convert.actions;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;
import kd.bos.entity.param.CustomParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.dataentity.ShardingHinter;
import kd.bos.orm.query.QFilter;
import kd.bos.param.impl.ParameterReaderServiceImpl;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;
import kd.bos.service.botp.convert.query.BotpQueryImpl;
import kd.bos.service.botp.convert.report.PushReport;
import kd.bos.xdb.hint.ShardingHintContext;

public class LoadSourceDataAction extends AbstractConvertAction {
    private static final Log logger = LogFactory.getLog(LoadSourceDataAction.class);
    /**
     * Default maximum row count, used when the option variable bos_max_push_rows is not set.
     */
    private static final int MAX_PUSH_ROWS = 20000;
    private static final String OP_NAME_MAX_PUSH_ROWS = "bos_max_push_rows";
    private static final String OP_NAME_LIMIT_MAX_ROWS = "bos_push_limit_max_rows";
    private static final String QUERY_HAS_BASEDATA_ENABLE = "query_has_basedata_enable";

    public int getMaxPushRows() {
        String rows = this.getContext().getOption().getVariableValue(OP_NAME_MAX_PUSH_ROWS, String.valueOf(MAX_PUSH_ROWS));
        // A non-numeric option value makes parseInt throw NumberFormatException.
        return Integer.parseInt(rows);
    }
    public boolean isLimitMaxRows() {

        String tenantCode = RequestContext.get().getTenantCode();
        // The switch is a JVM system property named "<tenantCode>_bos_push_limit_max_rows", so
        // each tenant can have its own setting.
        String paramValue = System.getProperty(String.format("%s_%s", tenantCode, OP_NAME_LIMIT_MAX_ROWS));

        if(StringUtils.isBlank(paramValue)){
            return true;    // 默认限制最大单数
        }
        // Any non-blank value other than "true" (case-insensitive) turns the limit off.
        return Boolean.parseBoolean(paramValue);
    }

    public boolean isOnlyReadBillTable() {
        // Only the exact string "true" enables this; null or other text gives false.
        return StringUtils.equals("true", this.getRuleContext().getRule().getOptionPolicy().getOnlyReadBillTable());
    }

    public LoadSourceDataAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();
        this.loadSourceRows();
    }

    /**
     * 加载源单数据
     */
    private void loadSourceRows() {
        LinkEntityMap linkEntityMap = this.ruleContext.getRuleCompiler().getLinkEntityMap();
        // 触发获取原单数据事件
        BeforeGetSourceDataEventArgs beforeEventArgs = new BeforeGetSourceDataEventArgs(linkEntityMap.getSrcSelectString(), linkEntityMap.getQFilters());
        this.ruleContext.getPlugInProxy().fireBeforeGetSourceData(beforeEventArgs);
        String selectSQLString = beforeEventArgs.getSelectSQL();
        // The array is sized from the original filter list; if the plugin changed the list size,
        // toArray still returns an array of the right length.
        QFilter[] qFilters = beforeEventArgs.getQFilters().toArray(
                new QFilter[linkEntityMap.getQFilters().size()]);
        String entityNumber = this.ruleContext.getContext().getInputArgs().getSourceEntityNumber();

        // The count uses the row-id select string rather than the full select, and passes the
        // maximum plus one as its last argument.
        int count = queryCount(qFilters, entityNumber, linkEntityMap.getSrcRowIdSelectString());

        // With the default limit, a count of 20001 throws, and the message reports count - 1,
        // which is 20000.
        if (isLimitMaxRows() && count > getMaxPushRows()) {
            StringBuilder sBuilder = new StringBuilder();
            sBuilder.append(String.format(ResManager.loadKDString("您选择一次转换的数据量过大，超过（%s行），超出系统处理能力，建议按如下方式调整：",
                    "LoadSourceDataAction_1", "bos-mservice-botp"),
                    count - 1));
            sBuilder.append("\r\n").append(String.format(ResManager.loadKDString("1.分多次转换，每次%s行以内；","LoadSourceDataAction_2", "bos-mservice-botp"),getMaxPushRows()));
            sBuilder.append("\r\n").append(ResManager.loadKDString("2.修改转换规则，勾选【自动保存】选项，系统将自动分批处理；",
                    "LoadSourceDataAction_3", "bos-mservice-botp"));
            sBuilder.append("\r\n").append(ResManager.loadKDString("3.改用下推并保存(pushandsave)操作，系统将自动分批处理；",
                    "LoadSourceDataAction_4", "bos-mservice-botp"));

            throw new KDBizException(sBuilder.toString());
        }
        // The possibly plugin-altered select string and filters drive the data query.
        DynamicObjectCollection rows = queryData(linkEntityMap, qFilters, entityNumber, selectSQLString);

        // 记录加载的单据行
        linkEntityMap.getSourceRows().clear();
        linkEntityMap.getSourceRows().addAll(rows);
        // 构造源单字段类型字典
        DynamicObjectType dType = rows.getDynamicObjectType();
        // Field keys are mapped to the result type's properties through their select aliases;
        // FillLinkInfoAction reads values through this dictionary.
        Map<String, DynamicProperty> fldPropertys = this.buildSourceRowPropsDictory(dType, linkEntityMap.getSrcFldAlias());
        linkEntityMap.getSrcFldPropertys().clear();
        linkEntityMap.getSrcFldPropertys().putAll(fldPropertys);
        // 记录每一个基础资料字段对应的编码字段名称
        ruleContext.getMulbasedataParaManager().collectMulbasedataNumberForLoadSource(linkEntityMap, fldPropertys, rows);
        PushReport.setReportManager(this.context, this.resultManager, this.ruleContext, rows);
    }

    private int queryCount(QFilter[] qFilters, String entityNumber, String selectSQLString) {
        int count = 0;
        ORM orm = ORM.create();
        try {
            // The logged error carries entity, select and filters; the failure is then rethrown
            // wrapped in a RuntimeException.
            count = orm.count(this.getClass().getName(), entityNumber, selectSQLString, qFilters, null, this.getMaxPushRows() + 1);
        } catch (RuntimeException e) {
            logger.error(String.format("[BOTP-LoadSourceDataAciton]下推检索源单count出错,[entityNumber:%s],[selectSQLString:%s],[qFilters:%s]", entityNumber, selectSQLString, Arrays.toString(qFilters)));
            throw new RuntimeException(e);
        }
        return count;
    }


    private DynamicObjectCollection queryData(LinkEntityMap linkEntityMap, QFilter[] qFilters, String entityNumber, String selectSQLString) {
        DynamicObjectCollection rows = null;
        // BotpQueryImpl is used only when the rule reads only the bill table, has reference id
        // properties and the custom parameter is on; otherwise a plain ORM query or the
        // sharding-hint path is used.
        if (this.isOnlyReadBillTable() && !linkEntityMap.getQueryParameter().getQueryRefIdProps().isEmpty()) {
            if(isQueryHasBasedata()) {
                BotpQueryImpl botpQueryExecuter = new BotpQueryImpl();
                rows = botpQueryExecuter.query(linkEntityMap.getQueryParameter(), qFilters);
            }else{
                rows = queryHasBasedata(linkEntityMap, qFilters, entityNumber, selectSQLString, rows);
            }
        } else {
            ORM orm = ORM.create();
            try (DataSet ds = orm.queryDataSet(this.getClass().getName(), entityNumber, selectSQLString, qFilters)){
                rows = orm.toPlainDynamicObjectCollection(ds);

            } catch (RuntimeException e) {
                logger.error(String.format("[BOTP-LoadSourceDataAciton]下推检索源单数据出错,[entityNumber:%s],[selectSQLString:%s],[qFilters:%s]", entityNumber, selectSQLString, Arrays.toString(qFilters)));
                throw new RuntimeException(e);
            }
        }
        return rows;
    }

    private DynamicObjectCollection queryHasBasedata(LinkEntityMap linkEntityMap, QFilter[] qFilters, String entityNumber, String selectSQLString, DynamicObjectCollection rows) {
        logger.debug("执行基础资料分表时取数的优化逻辑。");
        ShardingHintContext hintContext = null;
        // Reference basedata ids are gathered first so that the query can be routed to the right
        // shard.
        if (!linkEntityMap.getQueryParameter().getQueryRefIdProps().isEmpty()) {
            logger.debug("执行基础资料分表时取数的优化逻辑，统计基础资料不为空");
            BotpQueryImpl botpQuery = new BotpQueryImpl();
            Map<String, Set<Object>> queryBaseIds = botpQuery.queryBaseIds(linkEntityMap.getQueryParameter(), qFilters);
            for (Map.Entry<String, Set<Object>> entry : queryBaseIds.entrySet()) {
                String keyEntityNumber = entry.getKey();
                IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(keyEntityNumber);
                if (dataEntityType != null) {
                    String keyTable = dataEntityType.getAlias();
                    // Only the first basedata entity whose table is sharded gets a hint; the loop
                    // breaks there and any other sharded entities get no hint.
                    if (ShardingHinter.isSharding(keyTable)) {
                        hintContext = ShardingHinter.tryHint(dataEntityType, entry.getValue().toArray());
                        break;
                    }
                }
            }
        }
        if (hintContext != null) {
            // The hint is set before the query and closed in the finally block, so it cannot stay
            // active after a failed query.
            hintContext.set();
        }
        ORM orm = ORM.create();
        try (DataSet ds = orm.queryDataSet(this.getClass().getName(), entityNumber, selectSQLString, qFilters)){
            rows = orm.toPlainDynamicObjectCollection(ds);

        } catch (RuntimeException e) {
            logger.error(String.format("[BOTP-LoadSourceDataAciton]下推检索源单数据出错,[entityNumber:%s],[selectSQLString:%s],[qFilters:%s]", entityNumber, selectSQLString, Arrays.toString(qFilters)));
            throw new RuntimeException(e);
        }finally {
            if (hintContext != null) {
                hintContext.close();
            }
        }
        return rows;
    }

    /**
     * 是否改用BotpQueryImpl取数，默认关闭（走基础资料分表取数逻辑）
     */
    private boolean isQueryHasBasedata(){
        boolean checkParamFlag = false;
        try {
            ParameterReaderServiceImpl service = new ParameterReaderServiceImpl();
            Set<String> set = new HashSet<>(1);
            set.add(QUERY_HAS_BASEDATA_ENABLE);
            CustomParam customParam = new CustomParam(set);
            // The parameter is read from cache; a missing map or key leaves the flag false.
            Map<String, String> map = service.loadCustomParameterFromCache(customParam);

            if(map != null && map.get(QUERY_HAS_BASEDATA_ENABLE) != null){
                checkParamFlag = Boolean.parseBoolean(map.get(QUERY_HAS_BASEDATA_ENABLE));
            }
        }catch (Exception e){
            // Any failure while reading is logged and the flag stays false, so the query falls
            // back to the sharding path.
            logger.error(e);
        }
        return checkParamFlag;
    }

    /**
     * 构造数据结构属性字典
     */
    private Map<String, DynamicProperty> buildSourceRowPropsDictory(DynamicObjectType dType, Map<String, String> fldAlias) {
        Map<String, DynamicProperty> fldPropertys = new HashMap<>(fldAlias.size());
        for (Map.Entry<String, String> fldAliasItem : fldAlias.entrySet()) {
            String fldKey = fldAliasItem.getKey();
            String alias = fldAliasItem.getValue();
            // Each field key is stored with the property found under its alias in the loaded row
            // type.
            DynamicProperty property = dType.getProperty(alias);
            fldPropertys.put(fldKey, property);
        }
        return fldPropertys;
    }

}
