/*
 * Attached by LookUpTrackerEdit to each tracked list. When the parent page is modal, it opens
 * bills from this list as modals too. In search-entry mode it narrows the list to the linked bills
 * and the linked rows of the entry entity the list shows, using the SearchLinkBill passed in the
 * custom parameters.
 */
package kd.bos.form.plugin.botp;

import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.SearchLinkBill;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class LookUpTrackerList extends AbstractListPlugin {
	
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		//判断父页面是否是模态框，是的话该页面也打开成模态框
		if (e.getParameter().getOpenStyle().getShowType().compareTo(ShowType.MainNewTabPage) == 0
				 && isParentModal()) {
			// Only requests for MainNewTabPage are switched to Modal; other show types stay as
			// they are.
			e.getParameter().getOpenStyle().setShowType(ShowType.Modal);
		}
	}
	
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		boolean hasSearchEntryParam = customParams.containsKey("issearchentry");
		if(!hasSearchEntryParam) {
			return;
		}
		BillList billlistap = (BillList)this.getControl("billlistap");
		String entryEntry = billlistap.getEntryEntity();
		// The flag is set as a Boolean true by LookUpTrackerEdit.createShowParameter, so it is
		// cast directly.
		boolean isSearchEntry = (Boolean)this.getView().getFormShowParameter().getCustomParam("issearchentry");
		
		// Filters only when in search mode and the list shows an entry entity.
		if(!isSearchEntry || !StringUtils.isNotEmpty(entryEntry)) {
			return;
		}
		
		
		FilterContainer filterContainer = (FilterContainer)this.getControl("filtercontainerap");
		if(filterContainer != null) {
			// An empty set of link-query ids adds no extra filter. If the filter container is
			// missing, filtering continues.
			if(CollectionUtils.isEmpty(filterContainer.getLinkQueryPkIdCollection())){
				return;
			} 
		}
		
		// 联查参数传入时已序列化，这里反序列化为实体
		Object linkBillJson = this.getView().getFormShowParameter().getCustomParam("lookUpBillEntry");
		if(linkBillJson == null) {
			return;
		}
		
		// A JSON round trip turns whatever form the parameter arrives in back into a
		// SearchLinkBill.
		SearchLinkBill searchLinkBill = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(linkBillJson),
				SearchLinkBill.class);
		
		Long entryTableId = null;
		// Picks the first entry table whose mapped entity name equals the list's entry entity.
		for(Entry<Long, String> entry : searchLinkBill.getEntryTableMap().entrySet()) {
			if(entry.getValue().equals(entryEntry)) {
				entryTableId = entry.getKey();
				break;
			}
		}
		
		if(entryTableId != null) {
			// Keeps rows whose bill id is among the linked bills and whose entry id is among the
			// linked entries of the matched table.
			QFilter filterBill = new QFilter("id", "in", searchLinkBill.getBillIdList());
			QFilter filterEntry = new QFilter(entryEntry + ".id", "in", searchLinkBill.getLinkEntryMap().get(entryTableId).getEntryIdList()) ;
			
			filterBill.and(filterEntry);
			e.getQFilters().add(filterBill);
		} else {
			// When no entry table matches, an id = 0 condition is added instead of leaving the
			// list unfiltered.
			QFilter filterBill = new QFilter("id", "=", 0L);
			e.getQFilters().add(filterBill);
		}
	}
	
	/**
	 * Returns false when there is no parent page id or the parent view cannot be found.
	 */
	private boolean isParentModal() {
		String parentPageId = this.getView().getFormShowParameter().getParentPageId();
		if (StringUtils.isEmpty(parentPageId)) {
			return false;
		}
		IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
		if (parentView == null) {
			return false;
		}
		return parentView.getFormShowParameter().getOpenStyle().getShowType()
				.compareTo(ShowType.Modal) == 0;
	}
}
