/*
 * Fills an entry grid with one page of link records between source and target bills, fetched from
 * the link query service rather than from rows stored in the model. The filters are read from the
 * view's page cache: bill form numbers, comma-separated bill numbers and entity keys. Each fetched
 * record becomes one row carrying ids, bill numbers, creation times, table names, a header/entry
 * link label and a deletion note. Changing the page size sets a cache flag that makes the next
 * fetch restart at page 1, and the fetch consumes that flag.
 */
package kd.bos.form.plugin.botp.customControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.botp.linkquery.LinkQueryUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.linkquery.QueryTcLinkArgs;
import kd.bos.entity.botp.linkquery.QueryTcLinkPo;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.servicehelper.botp.QueryLinkServiceHelper;

public class LkEntryGridControl extends EntryGrid {
   private static final String BOS_BOTP_FORMPLUGIN = "bos-botp-formplugin";
   /**
    * Field keys written on each grid row; the last group (fid, fsbillid, fsid, fstableid,
    * ftbillid, ftid, fttableid) holds the raw ids of the link record.
    */
   private static final String KEY_FSOURCEFID = "fsourcefid";
   private static final String KEY_FSOURCEBILLNO = "fsourcebillno";
   private static final String KEY_FTARGETFID = "ftargetfid";
   private static final String KEY_FTARGETBILLNO = "ftargetbillno";
   private static final String KEY_TARGET_CREATETIME = "targetcreatetime";
   private static final String KEY_SOURCE_CREATETIME = "sourceCreatetime";
   private static final String KEY_LINKENTRY = "linkentity";
   private static final String KEY_SOURCEENTITY = "sourceentity1";
   private static final String KEY_TARGETENTITY = "targetentity1";
   private static final String KEY_LK = "lk";
   private static final String KEY_LOOKDOWN = "lookdown";
   private static final String KEY_LOOKUP = "lookup";
   private static final String KEY_WRITEBACK = "writeback";
   private static final String KEY_EXPLAIN = "explain";
   private static final String KEY_TC_FID = "fid";
   private static final String KEY_TC_TARGET_BILLID = "ftbillid";
   private static final String KEY_TC_TARGET_ID = "ftid";
   private static final String KEY_TC_TARGET_TABLEID = "fttableid";
   private static final String KEY_TC_SOURCE_BILLID = "fsbillid";
   private static final String KEY_TC_SOURCE_ID = "fsid";
   private static final String KEY_TC_SOURCE_TABLEID = "fstableid";

   /**
    * Replaces the entry's rows with page pageIndex of size pageRows and records that window on the
    * data entity state, so the grid places the rows from startRowIndex onward; every path shown
    * returns true.
    */
   protected boolean onFetchPageData(int pageIndex, int pageRows) {
      // A pending reset from setPageRows forces page 1 and is removed here, so it applies to one
      // fetch only.
      String reset = this.getView().getPageCache().get("resetCurrentPageIndex");
      if (StringUtils.equals(Boolean.TRUE.toString(), reset)) {
         pageIndex = 1;
         this.getView().getPageCache().remove("resetCurrentPageIndex");
      }

      // The page actually used, after any reset, is kept in the cache under tcPageIndex.
      this.getView().getPageCache().put("tcPageIndex", String.valueOf(pageIndex));
      DynamicObject dataEntity = this.getModel().getDataEntity(true);
      DynamicObjectCollection entryEntities = this.getModel().getEntryEntity(this.getKey());
      // Rows from the previous page are dropped, so the entry only ever holds the current page.
      entryEntities.clear();
      // Zero-based offset of the page's first row: page 3 with 20 rows gives 40, and page 1 gives
      // 0.
      int startRowIndex = (pageIndex - 1) * pageRows;
      String sourceBillNumber = this.getView().getPageCache().get("sourceBillNumber");
      String targetBillNumber = this.getView().getPageCache().get("targetBillNumber");
      String sourceBillNo = this.getView().getPageCache().get("sourceBillNo");
      String targetBillNo = this.getView().getPageCache().get("targetBillNo");
      String sourceEntity = this.getView().getPageCache().get("sourceEntity");
      String targetEntity = this.getView().getPageCache().get("targetEntity");
      // A blank filter stays an empty list; "A,B" splits into [A, B], and spaces around commas are
      // kept.
      List<String> sourceBillNos = new ArrayList<>(16);
      List<String> targetBillNos = new ArrayList<>(16);
      if (StringUtils.isNotBlank(targetBillNo)) {
         targetBillNos = Arrays.asList(targetBillNo.split(","));
      }

      if (StringUtils.isNotBlank(sourceBillNo)) {
         sourceBillNos = Arrays.asList(sourceBillNo.split(","));
      }

      QueryTcLinkArgs args = new QueryTcLinkArgs(
              targetBillNumber, sourceBillNumber, targetBillNos, sourceBillNos, sourceEntity, targetEntity, pageIndex, pageRows
      );
      // The service does the paging itself, since pageIndex and pageRows travel in args and every
      // returned record is added as a row.
      List<QueryTcLinkPo> list = QueryLinkServiceHelper.queryTcLink(args);

      for(QueryTcLinkPo linkTc : list) {
         DynamicObject row = entryEntities.addNew();
         // Source side label: the header label (LkEntryGridControl_0) when the source bill id
         // equals the source row id, the entry label (LkEntryGridControl_1) when both ids are
         // present and differ, and empty when either id is blank.
         String sourceEntityName = (
                 StringUtils.isNotBlank(linkTc.getFsbillid())
                         && StringUtils.isNotBlank(linkTc.getFsid())
                         && linkTc.getFsbillid().equals(linkTc.getFsid())
         )
                 ? ResManager.loadKDString("单头", "LkEntryGridControl_0", "bos-botp-formplugin", new Object[0])
                 : (
                 StringUtils.isNotBlank(linkTc.getFsbillid())
                         && StringUtils.isNotBlank(linkTc.getFsid())
                         && !linkTc.getFsbillid().equals(linkTc.getFsid())
         )
                 ? ResManager.loadKDString("单体", "LkEntryGridControl_1", "bos-botp-formplugin", new Object[0])
                 : "";
         // Same rule, applied to the target bill id and target row id.
         String targetEntityName = (
                 StringUtils.isNotBlank(linkTc.getFtbillid())
                         && StringUtils.isNotBlank(linkTc.getFtid())
                         && linkTc.getFtbillid().equals(linkTc.getFtid())
         )
                 ? ResManager.loadKDString("单头", "LkEntryGridControl_0", "bos-botp-formplugin", new Object[0])
                 : (
                 StringUtils.isNotBlank(linkTc.getFtbillid())
                         && StringUtils.isNotBlank(linkTc.getFtid())
                         && !linkTc.getFtbillid().equals(linkTc.getFtid())
         )
                 ? ResManager.loadKDString("单体", "LkEntryGridControl_1", "bos-botp-formplugin", new Object[0])
                 : "";
         row.set("fsourcefid", linkTc.getSourceFid());
         row.set("fsourcebillno", linkTc.getSourceBillNo());
         row.set("sourceCreatetime", linkTc.getSourceCreatetime());
         row.set("ftargetfid", linkTc.getTargetFid());
         row.set("ftargetbillno", linkTc.getTargetBillNo());
         row.set("targetcreatetime", linkTc.getTargetCreatetime());
         // The source table id is parsed as a long and resolved to its table definition; a blank
         // id leaves the column empty.
         row.set(
                 "sourceentity1",
                 StringUtils.isNotBlank(linkTc.getFstableid())
                         ? LinkQueryUtil.loadTableDefine(Long.parseLong(linkTc.getFstableid()))
                         : ""
         );
         // Empty only when both labels are blank; otherwise the labels are joined with ->, e.g.
         // header->entry, or ->entry when only the target side has a label.
         row.set(
                 "linkentity",
                 !StringUtils.isNotBlank(sourceEntityName) && !StringUtils.isNotBlank(targetEntityName)
                         ? ""
                         : sourceEntityName + "->" + targetEntityName
         );
         row.set(
                 "targetentity1",
                 StringUtils.isNotBlank(linkTc.getFttableid())
                         ? LinkQueryUtil.loadTableDefine(Long.parseLong(linkTc.getFttableid()))
                         : ""
         );
         row.set("fid", linkTc.getFid());
         row.set("fsbillid", linkTc.getFsbillid());
         row.set("fsid", linkTc.getFsid());
         row.set("fstableid", linkTc.getFstableid());
         row.set("ftbillid", linkTc.getFtbillid());
         row.set("ftid", linkTc.getFtid());
         row.set("fttableid", linkTc.getFttableid());
         // All four check columns start with the pending-check text (LkEntryGridControl_2); no
         // check runs here.
         row.set("lookdown", ResManager.loadKDString("待检测", "LkEntryGridControl_2", "bos-botp-formplugin", new Object[0]));
         row.set("lookup", ResManager.loadKDString("待检测", "LkEntryGridControl_2", "bos-botp-formplugin", new Object[0]));
         row.set("writeback", ResManager.loadKDString("待检测", "LkEntryGridControl_2", "bos-botp-formplugin", new Object[0]));
         row.set("lk", ResManager.loadKDString("待检测", "LkEntryGridControl_2", "bos-botp-formplugin", new Object[0]));
         String explain = "";
         // A link record (fid set) whose source bill fid is blank is marked as source deleted. The
         // source case is tested first, so when both bills are missing only the source note
         // appears.
         if (StringUtils.isBlank(linkTc.getSourceFid()) && StringUtils.isNotBlank(linkTc.getFid())) {
            explain = ResManager.loadKDString("源单被删除", "LkEntryGridControl_3", "bos-botp-formplugin", new Object[0]);
         } else if (StringUtils.isBlank(linkTc.getTargetFid()) && StringUtils.isNotBlank(linkTc.getFid())) {
            explain = ResManager.loadKDString("目标单被删除", "LkEntryGridControl_4", "bos-botp-formplugin", new Object[0]);
         }

         row.set("explain", explain);
      }

      // The start index and page size let the grid place these rows within the whole result.
      dataEntity.getDataEntityState().setEntryStartRowIndex(this.getKey(), startRowIndex);
      dataEntity.getDataEntityState().setEntryPageSize(this.getKey(), pageRows);
      return true;
   }

   /**
    * Sets the reset flag before fetching, so a new page size starts from page 1 whatever the
    * current page index is; the grid's own page size is updated after the fetch.
    */
   @Override
   public void setPageRows(int rows) {
      AbstractGrid.GridState entryState = this.getEntryState();
      this.getView().getPageCache().put("resetCurrentPageIndex", Boolean.TRUE.toString());
      if (this.onFetchPageData(entryState.getCurrentPageIndex(), rows)) {
         super.setPageRows(rows);
      }
   }
}
