/*
 * Pushes large volumes of source rows to target bills in batches that run one after another on the
 * calling thread. doAction reads the qualifying source row ids into a root group with one child
 * per target bill, and assigns every target bill a primary key up front. It then cuts the bills
 * into batches with split1 and split2 and runs each batch as a SingleBatchExecute. Each batch's
 * outcome is folded into the shared report and rule result managers. Finally, only the ids that
 * never failed are published to the overall result, and the failed target bills are deleted.
 */
package kd.bos.service.botp.convert.actions;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.botp.mc.BotpMCParam;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;
import kd.bos.entity.botp.runtime.ConvertOpProgressCache;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertReportManager;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.SingleBatchResultManager;
import kd.bos.service.botp.convert.compiler.CRConditionCompiler;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;
import kd.bos.service.botp.convert.group.SourceRowId;
import kd.bos.service.botp.convert.group.SourceRowIdAndGroupKey;
import kd.bos.service.botp.convert.group.SourceRowIdAndGroupKeyComparator;
import kd.bos.service.botp.convert.group.SourceRowsGroup;
import kd.bos.service.botp.convert.group.SourceRowsGroupKey;
import kd.bos.service.botp.convert.group.SourceRowsGroupKeyBuilder;
import kd.bos.service.botp.convert.report.IBuildDetailReport;
import kd.bos.service.botp.convert.sort.ISortKeyBuilder;
import kd.bos.service.botp.convert.sort.ListSelectedRowComparator;
import kd.bos.service.botp.convert.sort.SourceRowSortKey;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.botp.JobFormProgressUtil;

/**
 * 大批量数据下推服务。
 * 
 * 按每批源单行数上限对源单行分批，逐批串行生成目标单。
 ***/
public class BigDataPushAction extends AbstractConvertAction {
	
	private static final Log LOG = LogFactory.getLog(BigDataPushAction.class);
	private static final String BOS_MSERVICE_BOTP = "bos-mservice-botp";
	
	private LinkEntityMap linkEntityMap = null;
	private EntityType srcLinkEntity = null; //分录或单据体
	private ConvertReportManager reportManager = null;
	private IBuildDetailReport reportBuilder = null;
	private CRConditionCompiler rowCondCompiler = null;
	private Boolean outFormula = null; //动态是否输出业务规则过滤条件公式
	
	/**
	 * Static fixed pool of 32 threads shared by all instances; in this class it is only submitted
	 * to from doBatchExecuteAnsy.
	 */
	private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("BigDataPushAction",  32);
	/**
	 * Read from the configuration parameter in the constructor; initVar replaces it with
	 * billPushCount when the rule pushes whole bills.
	 */
	private int rowCountOneBatch;  //每一批处理的源单行数上限 
	private int finishBatchCount = 0;
	/**
	 * Set in doAction to the sum of both split results before any batch runs; it is the
	 * denominator of the progress text and of percentage.
	 */
	private int batchCount = 1;
	/**
	 * Share of the progress range each finished batch is worth: 90 divided by batchCount at four
	 * decimals, HALF_UP; for example 7 batches give 12.8571.
	 */
	private BigDecimal percentage;
	
	/**
	 * In whole-bill mode this is both the batch row limit and the maximum child group count one
	 * target bill may have (see checkExceedingQuantity).
	 */
	private int billPushCount = 20000;//整单下推单据体行数上限
	
	public BigDataPushAction(ConvertContext context, ConvertResultManager resultManager) {
		super(context, resultManager);
		//每一批处理的源单行数上限
		rowCountOneBatch = BotpMCParam.getIntValue("botp_convert_rowcountonebatch");
	}
	
	@Override
	protected void doAction(){
		// The parent action must run first, because initVar reads the rule context and result
		// manager it prepares.
		super.doAction();
		this.initVar();
		
		ConvertOpProgressCache.setProgress(context.getInputArgs().getTaskId(),2,
				ResManager.loadKDString("读取符合数据筛选条件的源单行", "BigDataPushAction_0",
				BOS_MSERVICE_BOTP, new Object[0]));
		JobFormProgressUtil.setProgress(context.getInputArgs().getJobTaskId(),2);
		SourceRowsGroup billGroupRoot = readSourceRowIds();
		// With no qualifying rows the later actions are skipped; any no-data message has already
		// been reported while reading.
		if(billGroupRoot.getChildGroupList().isEmpty()){
			this.setSkipNextAction(true);
			return;
		}
		// Keys are assigned before splitting; batch results are later matched on each batch
		// group's getTargetBillId, and the key count equals the number of bills.
		genTargetBillPKIds(billGroupRoot);
		
		ConvertOpProgressCache.setProgress(context.getInputArgs().getTaskId(),4,
				ResManager.loadKDString("对源单行进行分批", "BigDataPushAction_1",
				BOS_MSERVICE_BOTP, new Object[0]));
		JobFormProgressUtil.setProgress(context.getInputArgs().getJobTaskId(),4);
		List<SourceRowsGroup> batchGroupRoots1 = this.split1(billGroupRoot);
		// split1 must run first: it resets each bill's startEntrySeq to 1 and takes the first
		// slice, and split2 continues from where that left off.
		List<SourceRowsGroup> batchGroupRoots2 = this.split2(billGroupRoot);
		this.batchCount = batchGroupRoots1.size() + batchGroupRoots2.size();
		// For example, with 3 batches from split1 and 1 from split2, batchCount is 4 and each
		// batch is worth 22.5 percentage points.
		this.percentage = new BigDecimal("90").divide(new BigDecimal(batchCount), 4, RoundingMode.HALF_UP);
		
		ConvertOpProgressCache.setProgress(context.getInputArgs().getTaskId(),5,
				ResManager.loadKDString("分批执行下推", "BigDataPushAction_2",
				BOS_MSERVICE_BOTP, new Object[0]));
		JobFormProgressUtil.setProgress(context.getInputArgs().getJobTaskId(),5);
		this.doBatchExecuteSync(batchGroupRoots1);
		this.doBatchExecuteSync(batchGroupRoots2);
		//只把成功的目标单计入结果，失败单据删除
		Set<Object> successIds = new HashSet<>(ruleResultManager.getTargetBillIds());
		// Every target id was registered before any batch ran, so removing the failed ids leaves
		// exactly those no batch reported as failed.
		successIds.removeAll(ruleResultManager.getFailBillIds());
		resultManager.getTargetBillIds().addAll(successIds);
		this.doDelete(ruleResultManager.getFailBillIds());
	}
	
	/**
	 * 初始化变量
	 * */
	private void initVar() {
		reportManager = resultManager.getReporter();
		// Requires the rule compiler to be ready; the link entity map supplies the select strings,
		// filters, field aliases and group key builders used while reading.
		linkEntityMap  = ruleContext.getRuleCompiler().getLinkEntityMap();
		rowCondCompiler = ruleContext.getRuleCompiler().getDataFilterCompiler();
		
		//当前转换规则对应的源单连接实体
		this.srcLinkEntity = context.getSourceMainType().getAllEntities().get(linkEntityMap.getSourceLinkEntityKey());
		this.reportBuilder = ruleContext.getSrcRowReportBuilder(srcLinkEntity);
		
		// In whole-bill mode the configured batch size is ignored and the limit becomes 20000.
		if (ruleContext.getRule().isBillPush()){
			this.rowCountOneBatch = this.billPushCount;
		}
	}
	
	/**
	 * 1.读取源单行ID
	 * 2.构造下推组对象
	 * */
	private SourceRowsGroup readSourceRowIds(){
		//触发插件告知开发者，下游正式取源数据
		BeforeGetSourceDataEventArgs beforeEventArgs = new BeforeGetSourceDataEventArgs(linkEntityMap.getSrcSelectString(), linkEntityMap.getQFilters());
		// Plugins see the display select string and filters before the query runs, and the filters
		// they leave in the event arguments are the ones used.
		ruleContext.getPlugInProxy().fireBeforeGetSourceData(beforeEventArgs);
		String entityNumber = ruleContext.getContext().getInputArgs().getSourceEntityNumber();
		// The query itself only selects the row id columns, not the select string handed to
		// plugins.
		String selectSQLString = linkEntityMap.getSrcRowIdSelectString();
		final QFilter[] qFilters = beforeEventArgs.getQFilters().toArray(new QFilter[linkEntityMap.getQFilters().size()]);
		final Map<String, String> fldAlias = linkEntityMap.getSrcFldAlias();
		final int groupKeyCount =  linkEntityMap.getSourceRowsGroupKeyBuilders().size();
		
		List<SourceRowIdAndGroupKey> srcRowIdAndGroupKeys = new ArrayList<>();
		SourceRowIdAndGroupKey srcRowIdAndGroupKey;
		
		ORM orm = ORM.create();
		// The dataset is closed by the try-with-resources block even if building a row's group key
		// throws.
		DataSet ds = orm.queryDataSet(this.getClass().getName(), entityNumber, selectSQLString, qFilters);
		try(DataSet _ds = ds){
			if(!_ds.hasNext()){
			    // Only reports the missing data; the loop below then does nothing and an empty
			    // root group is returned, which doAction treats as nothing to push.
			    this.buildNoDataErrorReport();
			}
			while(_ds.hasNext()){
				Row row = _ds.next();
				
				SourceRowId sourceRowId = SourceRowId.create(linkEntityMap,row);
				
				//第1步生成转换报告访问链接
				reportBuilder.addLinkRow(this.reportManager, fldAlias, row); 
				
				//第2步根据源数据筛选条件，过滤单据
				if(!this.rowCondCompiler.executeCondition(fldAlias, row)){
				    //生成校验错误信息
					this.buildValidateErrorReport(fldAlias, row, sourceRowId);
		            continue;
		        }
				
				//第3步根据组合键字段规则，构造下推组关键字段
				List<SourceRowsGroupKey> groupKeys = new ArrayList<>(3);
				// One key part per builder, in the builders' order, so rows with equal lists of
				// parts fall into the same group.
				for(int i=0;i<groupKeyCount; i++){
				  SourceRowsGroupKeyBuilder groupKeyBuilder= linkEntityMap.getSourceRowsGroupKeyBuilders().get(i);
				  groupKeys.add(groupKeyBuilder.getFldValues(fldAlias, row));
				}
				
				srcRowIdAndGroupKey = new SourceRowIdAndGroupKey(sourceRowId,groupKeys); 
				srcRowIdAndGroupKeys.add(srcRowIdAndGroupKey);
			}
		}
		
		// Rows are ordered before they are added, so the order of the groups and rows in the tree
		// follows the selected order.
		srcRowIdAndGroupKeys = this.sort(srcRowIdAndGroupKeys); //排序
		
		SourceRowsGroup billGroupRoot = new SourceRowsGroup(null);
		// Rows are added under a root with a null group key; its direct children are the target
		// bills that split1 and split2 iterate.
		for(SourceRowIdAndGroupKey _srcRowIdAndGroupKey: srcRowIdAndGroupKeys){
			billGroupRoot.addSourceRow(_srcRowIdAndGroupKey.getSourceRowId(),_srcRowIdAndGroupKey.getGroupKeys());
		}
		
		return billGroupRoot;
	}
	
	
	
	/**
	 * 按所选行的顺序排序，超过10000行时不排序
	 * @param srcRowIdAndGroupKeys  待排序的源单行
	 * */
	private List<SourceRowIdAndGroupKey> sort(List<SourceRowIdAndGroupKey> srcRowIdAndGroupKeys){
		// A single row or an empty list needs no ordering.
		if(srcRowIdAndGroupKeys.size() <= 1){
			return srcRowIdAndGroupKeys;	
		}
		// Above 10000 rows the query order is kept as is.
		if(srcRowIdAndGroupKeys.size() > 10000){
			return srcRowIdAndGroupKeys;	
		}
		
		// The sort key builder is created from the first selected row and then applied to every
		// selected row and every source row.
		ISortKeyBuilder sortKeyBuilder = ISortKeyBuilder.create(ruleContext,linkEntityMap,ruleContext.getSelectedRows().get(0));
		
		SourceRowIdAndGroupKeyComparator sortByRowIndex = new SourceRowIdAndGroupKeyComparator();
		
		List<ListSelectedRow> sortListSelectedRows = this.sortListSelectedRows();
		List<SourceRowSortKey> sortKeys = new ArrayList<>(sortListSelectedRows.size());
		SourceRowSortKey sortKey;
		
		for(ListSelectedRow selectedRow : sortListSelectedRows){
			sortKey = sortKeyBuilder.buildSortKey(selectedRow);
			sortKeys.add(sortKey);
		}
		Map<SourceRowSortKey, List<SourceRowIdAndGroupKey>> mapSourceRows = new HashMap<>(sortKeys.size());
		
		SourceRowIdAndGroupKey sAndSortKey;
		//按排序键分组
		for(int i = 0,L=srcRowIdAndGroupKeys.size() ; i < L; i++){
			sAndSortKey = srcRowIdAndGroupKeys.get(i);
			sortKey = sortKeyBuilder.buildSortKey(sAndSortKey.getSourceRowId());
			List<SourceRowIdAndGroupKey> list = mapSourceRows.computeIfAbsent(sortKey,s -> new ArrayList<>());
			list.add(sAndSortKey);
		}
		
		List<SourceRowIdAndGroupKey> sortSourceRows = new ArrayList<>();
		// Buckets are emitted in the order of the sorted selected rows, each bucket sorted by row
		// index; removing the key makes a duplicate selected key emit its bucket only once.
		for(SourceRowSortKey _sortKey : sortKeys){
			List<SourceRowIdAndGroupKey> list = mapSourceRows.get(_sortKey);
			if(list != null){
				list.sort(sortByRowIndex);
				sortSourceRows.addAll(list);
				mapSourceRows.remove(_sortKey);
			}
		}
		// Rows whose sort key matches no selected row are appended last, unsorted and in HashMap
		// iteration order.
		for(Map.Entry<SourceRowSortKey , List<SourceRowIdAndGroupKey>> entry:mapSourceRows.entrySet()){
			sortSourceRows.addAll(entry.getValue());
		}
		return sortSourceRows;
	}
	
	private List<ListSelectedRow> sortListSelectedRows(){
		// Sorts a copy, leaving the context's selected row list in its original order.
		final List<ListSelectedRow> sortRows = new ArrayList<>(ruleContext.getSelectedRows().size());
		sortRows.addAll(ruleContext.getSelectedRows());
		ListSelectedRowComparator comparator = new ListSelectedRowComparator();
		sortRows.sort(comparator);
		return sortRows;
	}
	
	/**
	 * 按单据切分
	 * 1、当前批次累计行数加当前单据行数 > 批次界限时，把当前批次收集为一批
	 * 2、每张单据只取首段子分组放入批次，剩余部分由split2处理
	 * 
	 * **/
	private List<SourceRowsGroup> split1(SourceRowsGroup groupRootAll){
            List<SourceRowsGroup> batchGroupRoots = new ArrayList<>();
            // Batch roots have a null group key and are filled directly through their child list,
            // child map and source row id set, keeping the three in step.
            SourceRowsGroup currGroupRoot = new SourceRowsGroup(null);
            for (SourceRowsGroup billGroup : groupRootAll.getChildGroupList()){
                    billGroup.setStartEntrySeq(1);
                    // A batch is closed only when it already holds rows, so a bill larger than the
                    // limit still starts a batch of its own instead of producing an empty batch.
                    // Example with a limit of 100: a batch at 70 rows plus a 40-row bill gives
                    // 110, so the batch is closed first.
                    int currEntryRowCount = currGroupRoot.getEntryRowCount();
                    if (currEntryRowCount != 0 && currEntryRowCount + billGroup.getEntryRowCount() > rowCountOneBatch){
                            //收集当前批次
                            batchGroupRoots.add(currGroupRoot);
                            currGroupRoot = new SourceRowsGroup(null);
                    }
                    SourceRowsGroup billFirstGroup = null;
                    if (billGroup.getChildGroupList().isEmpty()){
                            // A bill without child groups goes into the batch whole.
                            billFirstGroup = billGroup;
                    }else{
                            // Otherwise only the slice returned for the limit goes in here; the
                            // rest of the bill is left for split2, which starts from the bill's
                            // startEntrySeq.
                            billFirstGroup = billGroup.splitSubList(rowCountOneBatch);
                    }
                    if (billFirstGroup != null){
                            currGroupRoot.getChildGroupList().add(billFirstGroup);
                            currGroupRoot.getChildGroupMap().put(billFirstGroup.getGroupKey(), billFirstGroup);
                            currGroupRoot.getSourceRowIds().addAll(billFirstGroup.getSourceRowIds());
                    }
            }
            // Adds the last, partly filled batch.
            if (!currGroupRoot.getChildGroupList().isEmpty()){
                    batchGroupRoots.add(currGroupRoot);
            }
            return batchGroupRoots;
	}
	
	/**
	 * 对split1之后各单据剩余的子分组继续分批
	 * 
	 * 用startEntrySeq字段记录下一次切分的起始位置
	 * **/
	private List<SourceRowsGroup> split2(SourceRowsGroup groupRootAll){
            List<SourceRowsGroup> batchGroupRoots = new ArrayList<>();
            SourceRowsGroup currGroupRoot = new SourceRowsGroup(null);
            for (SourceRowsGroup billGroup : groupRootAll.getChildGroupList()){
                    // The loop ends only when splitSubList moves startEntrySeq past the child
                    // group count. Bills with no child groups have a count of 0, fail this test at
                    // once, and add nothing here.
                    while (billGroup.getStartEntrySeq() <= billGroup.getChildGroupList().size()){
                            int currEntryRowCount = currGroupRoot.getEntryRowCount();
                            if (currEntryRowCount != 0 && 
                                    currEntryRowCount + (billGroup.getEntryRowCount() - billGroup.getStartEntrySeq() + 1) > rowCountOneBatch){
                                    //收集当前批次
                                    batchGroupRoots.add(currGroupRoot);
                                    currGroupRoot = new SourceRowsGroup(null);
                            }
                            SourceRowsGroup newBillGroup = billGroup.splitSubList(rowCountOneBatch);
                            if (newBillGroup != null){
                                    currGroupRoot.getChildGroupList().add(newBillGroup);
                                    currGroupRoot.getChildGroupMap().put(newBillGroup.getGroupKey(), newBillGroup);
                                    currGroupRoot.getSourceRowIds().addAll(newBillGroup.getSourceRowIds());
                            }
                    }
                    
            }
            if (!currGroupRoot.getChildGroupList().isEmpty()){
                    batchGroupRoots.add(currGroupRoot);
            }
            
            return batchGroupRoots;
	}
	
	private void genTargetBillPKIds(SourceRowsGroup billGroupRoot){
		
		IDataEntityProperty pkProperty = context.getTargetMainType().getPrimaryKey();
		if (billGroupRoot.getChildGroupList().isEmpty()){
			return;
		}
		
		Object[] ids = null;
		// String keys for a varchar primary key, otherwise generated long keys boxed into an
		// Object array. Either way the count equals the number of bills.
		if (pkProperty instanceof VarcharProp){
			ids =  DBServiceHelper.genStringIds(billGroupRoot.getChildGroupList().size());
		}else{
			long[] longids = DBServiceHelper.genLongIds("", billGroupRoot.getChildGroupList().size());
			ids = new Object[longids.length];
			for(int i=0;i < longids.length;i++){
				ids[i]=longids[i];
			}
		}
		// All keys are recorded as target ids at once; the ones whose batches fail are later
		// subtracted in doAction and deleted.
		this.ruleResultManager.addTargetBillIds(ids);
		
		//循环为生成目标单设置主键
		int i = 0;
		for (SourceRowsGroup billGroup : billGroupRoot.getChildGroupList()){
			// Keys are handed out in child list order, one per bill.
			billGroup.setTargetBillId(ids[i++]);
			
			// Throws while keys are being assigned, stopping the push before any batch runs.
			this.checkExceedingQuantity(billGroup);
		}
		
	}
	
	/**整单下推时校验目标单分录行数是否超过上限*/
	private void checkExceedingQuantity(SourceRowsGroup billGroup) {
		if (ruleContext.getRule().isBillPush() && 
				billGroup.getChildGroupList().size() > billPushCount){
			String msg = ResManager.loadKDString("生成的目标单分录行数超过20000行，请关闭“整单下推”参数后再执行下推。",
												 "BigDataPushAction_8", BOS_MSERVICE_BOTP, new Object[]{});
			throw new KDBizException(msg);
		}
	
	}
	
	private void doBatchExecuteSync(List<SourceRowsGroup> batchGroupRoots){
		Queue<SingleBatchExecute> batchExecutes = new LinkedList<>();
		for(SourceRowsGroup billGroup : batchGroupRoots){
			SingleBatchExecute batchExecute = new SingleBatchExecute(
					RequestContext.get(), 
					context, 
					ruleContext, 
					resultManager, 
					ruleResultManager,
					billGroup);
			// Each batch runs on the current thread through call(), one after another, in the
			// order it was queued.
			batchExecute.setSyncExecute(true);
			batchExecutes.offer(batchExecute);
		}
		
		while(!batchExecutes.isEmpty()){
			SingleBatchExecute batchExecute = batchExecutes.poll();
			
			// The running count is increased by the batch's source row count before the batch
			// runs, and is reported as progress afterwards.
			context.setCurrentAutoSaveNum(context.getCurrentAutoSaveNum()+batchExecute.getCurrGroupRoot().getSourceRowIds().size());
			
			SingleBatchResultManager batchResult = null;
			try {
				batchResult =  batchExecute.call();		
			} catch (InterruptedException ex) {
				batchResult = new SingleBatchResultManager();
				batchResult.setException(ex);
				LOG.error(ex);
			} catch (KDBizException ex){
				batchResult = new SingleBatchResultManager();
				batchResult.setException(ex);
				LOG.warn(ex);
			} catch (Throwable ex) {
				batchResult = new SingleBatchResultManager();
				batchResult.setException(ex);
				LOG.error(ex);
			}
			if (batchResult.getSourceRowsGroupRoot() == null){
				// When the batch produced no group root, the queued one is used so
				// outBatchExecuteResult can still walk its bills.
				batchResult.setSourceRowsGroupRoot(batchExecute.getCurrGroupRoot());
			}
			
			this.outBatchExecuteResult(batchResult);
			this.finishBatchCount++;
			
			String processTip = String.format(ResManager.loadKDString("分批生成目标单，已完成第 %1$s/%2$s 批",  "BigDataPushAction_3", BOS_MSERVICE_BOTP, new Object[]{}),
					finishBatchCount,
					batchCount);
			// Progress counts batches finished before this one: the first batch reports 5, and
			// with percentage 22.5 the third reports 5 + 45 = 50, truncated by intValue.
			int process = 5 + percentage.multiply(new BigDecimal(finishBatchCount - 1)).intValue();
			ConvertOpProgressCache.setProgress(context.getInputArgs().getTaskId(),process,processTip);
			
			int selectRowNum = 0;
			if(context.getInputArgs() instanceof PushArgs){
				selectRowNum = ((PushArgs) context.getInputArgs()).getSelectedRows().size();
			}
			JobFormProgressUtil.setProgress(context.getInputArgs().getJobTaskId(),process,context.getCurrentAutoSaveNum(),selectRowNum);
		}
		// Empties the caller's list once all batches are done.
		batchGroupRoots.clear();
		
	}
	
	@SuppressWarnings("unused")
	private void doBatchExecuteAnsy(List<SourceRowsGroup> batchGroupRoots){
		List<Future<SingleBatchResultManager>> results = new ArrayList<>(batchGroupRoots.size());
		for(SourceRowsGroup billGroup : batchGroupRoots){
			SingleBatchExecute batchExecute = new SingleBatchExecute(
					RequestContext.get(), 
					context, 
					ruleContext, 
					resultManager, 
					ruleResultManager,
					billGroup);
			// Batches are submitted to the shared pool here, and the results are collected in
			// submission order.
			Future<SingleBatchResultManager> ret =  threadPool.submit(batchExecute);
			results.add(ret);
		}
		for (Future<SingleBatchResultManager> result: results){
			SingleBatchResultManager batchResult = null;
			try {
				batchResult =  result.get();		
			} catch (InterruptedException ex) {
				batchResult = new SingleBatchResultManager();
				batchResult.setException(ex);
				LOG.error(ex);
			} catch (KDBizException ex){
				batchResult = new SingleBatchResultManager();
				batchResult.setException(ex);
				LOG.warn(ex);
			} catch (Throwable ex) {
				batchResult = new SingleBatchResultManager();
				batchResult.setException(ex);
				LOG.error(ex);
			}
			
			this.outBatchExecuteResult(batchResult);
			this.finishBatchCount++;
			
			String processTip = String.format(ResManager.loadKDString("分批生成目标单，已完成第 %1$s/%2$s 批",  "BigDataPushAction_3", BOS_MSERVICE_BOTP, new Object[]{}),
					finishBatchCount,
					batchCount);
			int process = 5 + percentage.multiply(new BigDecimal(finishBatchCount - 1)).intValue();
			ConvertOpProgressCache.setProgress(context.getInputArgs().getTaskId(),process,processTip);
		}
		batchGroupRoots.clear();
		batchGroupRoots = null;
	}
	
	private void outBatchExecuteResult(SingleBatchResultManager batchResult){
		Set<Object> failIds = new HashSet<>(0);
		for(SourceRowsGroup billGroup : batchResult.getSourceRowsGroupRoot().getChildGroupList()){
			// A bill counts as failed whenever its target id is missing from the success ids,
			// whether or not the batch listed it in its fail map.
			if (!batchResult.getSuccessIds().contains(billGroup.getTargetBillId())){
				failIds.add(billGroup.getTargetBillId());
				
				//取出失败错误信息
				String failMessage = batchResult.getFailIds().get(billGroup.getTargetBillId());
				// Message precedence: the batch's own message for the bill, then the batch
				// exception's message, then a generic text.
				if (failMessage == null){
					if (batchResult.getException() != null){
						failMessage = batchResult.getException().getMessage();
					}else{
						failMessage =  ResManager.loadKDString("未知原因导致转换失败", "BigDataPushAction_4", BOS_MSERVICE_BOTP, new Object[]{});
					}
				}
				// The failure is reported on every source row of the bill, not once per bill.
				for (SourceRowId sourceRowId : billGroup.getSourceRowIds()){
					reportBuilder.addErrorReport(reportManager, sourceRowId, failMessage);
				}
			}
		}
		
		//记录失败单据
		this.ruleResultManager.addFailBillIds(failIds.toArray());
		//马上清除批次组内存
		batchResult.getSourceRowsGroupRoot().clearMemory();
		batchResult.setSourceRowsGroupRoot(null);
	}
	
	/**
	 * 删除生成失败的目标单
	 * */
	private void doDelete(Set<Object> failIds){
		if(failIds.isEmpty()){
			return;
		}
		final OperateOption delOption = OperateOption.create();
		// Warnings and interactive confirmation are suppressed so the delete runs without user
		// input.
		delOption.setVariableValue("ignorewarn", String.valueOf(true)); //忽略警告，直接进行下一步
		delOption.setVariableValue("ignoreinteraction", String.valueOf(true));
		final Operations operations = EntityMetadataCache.getDataEntityOperations(context.getTargetMainType().getName());
		// Uses the delete operation configured on the target entity, falling back to "delete" when
		// none is set.
		OperationServiceHelper.executeOperate(
				StringUtils.isBlank(operations.getDelete()) ? "delete" : operations.getDelete(),
		        context.getTargetMainType().getName(), failIds.toArray(new Object[0]), delOption);
	}
	
	/**
	 * 
	 * 判断是否需要动态输出转换规则过滤公式
	 * */
	private boolean isOutFormula(){
		// Worked out once and cached in outFormula for later calls.
		if(this.outFormula == null){
			//是否输出数据过滤公式，由自定义参数控制，默认不输出
			String paramValue = this.getContext().getInputArgs().getCustomParams().get("botp_outformula");
			if(paramValue == null){
				outFormula = Boolean.FALSE;
			}else{
				// Boolean.valueOf yields true only for "true", ignoring case; any other value
				// means false.
				outFormula = Boolean.valueOf(paramValue);
			}
		}
		
		return outFormula;
	}
	
	/**
	 * 生成无源数据报错信息
	 * */
	private void buildNoDataErrorReport(){
		String failMessage = null;
		// A must-input entry link entity gets a message naming that entry; otherwise the filters
		// are included only when isOutFormula allows.
		if(srcLinkEntity instanceof EntryType && ((EntryType)srcLinkEntity).isMustIuput() ){
			//连接实体为必录分录时，提示该分录没有记录
			failMessage = String.format(ResManager.loadKDString("根据传入的源单内码，没有取到源单数据，可能是%s没有记录",  "BigDataPushAction_5", BOS_MSERVICE_BOTP, new Object[]{}),srcLinkEntity.getDisplayName().toString());
		}else{
			//当前转换业务规则是否需要生成源数据筛选条件公式
			if(this.isOutFormula()){
				failMessage = String.format(ResManager.loadKDString("根据传入的源单内码，没有取到源单数据: %s",  "BigDataPushAction_6", BOS_MSERVICE_BOTP, new Object[]{}),linkEntityMap.getQFilters());
			}else{
				failMessage = ResManager.loadKDString("根据传入的源单内码，没有取到源单数据", "BigDataPushAction_7", BOS_MSERVICE_BOTP, new Object[]{});
			}
		}
		// Reported as a break message for the rule, unlike the per-row error reports.
		resultManager.getReporter().addBreakMessage(ruleContext.getRule(), failMessage);
	}
	
	/**
	 * 生成单据校验错误
	 * @param fldAlias 字段映射
	 * @param row 源数据
	 * @param sourceRowId  源单行Id
	 * @return void
	 * */
	private void buildValidateErrorReport(final Map<String, String> fldAlias,Row row,SourceRowId sourceRowId){
		// The message may include the filter formula, depending on isOutFormula.
		String failMessage = rowCondCompiler.buildFailMessage(fldAlias, row,this.isOutFormula());
		reportBuilder.addErrorReport(reportManager, sourceRowId, failMessage);
	}
}
