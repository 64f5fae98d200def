/*
 * Copies a conversion rule's policies into the rule-editing form's model and entry grids, and
 * fills the combo boxes those grids depend on. setRule is the entry point. It writes base info,
 * link entities, bill type maps, field maps, attachment panel maps, the filter description,
 * group-by, business rules, plugins and options in that order, then passes the rule to the
 * extension-control lock domain. Source and target main entity types come from the plugin's rule
 * form helper. Each entry grid is resized to its item count before its rows are written by index.
 * Separate public methods fill the link entry, layout, filter column and base-data combos, and
 * autoMatchFields pairs unmapped target fields with source fields that have the same key.
 */
package kd.bos.designer.botp;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.designer.botp.extcontrol.domain.ExtControlLockDomain;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.botp.AttachmentPanelMapItem;
import kd.bos.entity.botp.AttachmentPanelMapPolicy;
import kd.bos.entity.botp.BillTypeMapItem;
import kd.bos.entity.botp.BillTypeMapPolicy;
import kd.bos.entity.botp.BizRulePolicy;
import kd.bos.entity.botp.CRBizRuleElement;
import kd.bos.entity.botp.CRPlugin;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldConvertType;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.FieldMapPolicy;
import kd.bos.entity.botp.FilterPolicy;
import kd.bos.entity.botp.GroupByMode;
import kd.bos.entity.botp.GroupByPolicy;
import kd.bos.entity.botp.LinkEntityPolicy;
import kd.bos.entity.botp.LinkRecordType;
import kd.bos.entity.botp.PlugInPolicy;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.PictureProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.lang.Lang;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.metadata.treebuilder.FilterFieldBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;

/**
 * Holds no state beyond the three references it stores, and every method reads and writes through
 * the view's model, so an instance is tied to one form view.
 */
class SetRuleHelper {
    private static final String BOS_DESIGNER_PLUGIN = "bos-botp-formplugin";
    private static final String ENABLE = "enable";
    /**
     * Form whose model receives every value written by this helper.
     */
    private IFormView view;
    /**
     * Gives access to the rule form helper, which supplies source and target main entity types,
     * entity numbers and bill type combo items.
     */
    private ConvertRuleEdit plugin;
    /**
     * Lock domain used to skip locked field-mapping rows during auto matching and to refresh
     * extension-control data once a rule has been loaded.
     */
    private ExtControlLockDomain extControlDomain;

    /**
     * Keeps the three references; the FieldEventHandler and GetRuleHelper instances created later
     * receive these same three.
     */
    public SetRuleHelper(IFormView view, ConvertRuleEdit plugin, ExtControlLockDomain extControlDomain) {
        this.view = view;
        this.plugin = plugin;
        this.extControlDomain = extControlDomain;
    }

    private IFormView getView() {
        return this.view;
    }

    /**
     * Resolves the model from the view on every call rather than caching it.
     */
    private IDataModel getModel() {
        return this.view.getModel();
    }

    /**
     * Loads one rule into the form. The call order fixes the order in which model values change,
     * and the extension-control update runs last, after every grid holds the rule's data.
     * setFilterCondition is not called here; only the filter description is written.
     */
    public void setRule(ConvertRuleElement rule) {
         // Fetches the model's data entity with the argument true before anything is written; the
         // returned entity is not kept.
         this.getModel().getDataEntity(true);
         this.setBaseInfo(rule);
         this.setLinkEntryPolicy(rule);
         this.setBillTypeMapPolicy(rule);
         this.setFieldMapPolicy(rule);
         this.setAttachmentPanelMapPolicy(rule);
         this.setFilterPolicy(rule);
         this.setGroupBy(rule);
         this.setBizRulePolicy(rule);
         this.setPluginPolicy(rule);
         this.setOptionPolicy(rule);

         this.extControlDomain.updateExtControlDataFromConvertRule(this.view, rule);
    }
    /**
     * Ties fbillpush to fautosave: the field is shown while autosave is on, and hidden and forced
     * to false when it is off.
     */
    public void setBillPushAttr() {
        boolean isEnable = (Boolean)this.getView().getModel().getValue("fautosave");
        if (isEnable) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"fbillpush"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"fbillpush"});
            this.getModel().setValue("fbillpush", Boolean.FALSE);
        }

    }

    /**
     * Writes header values. The name is read for the request's language only, and a null name
     * becomes an empty string.
     */
    private void setBaseInfo(ConvertRuleElement rule) {
        String localeId = RequestContext.get().getLang().toString();
        this.getModel().setValue("fid", rule.getId());
        this.getModel().setValue("fname", rule.getName() == null ? "" : rule.getName().get(localeId));
        this.getModel().setValue("fenabled", rule.isEnabled());
        this.getModel().setValue("sysstatus", rule.getSysStatus());
        this.getModel().setValue("fvisibled", rule.isVisibled());
        this.getModel().setValue("fvisibledctrl", rule.isVisibledCtrl());
        this.getModel().setValue("fdrawvisibled", rule.isDrawVisibled());
        this.getModel().setValue("fautosave", rule.isAutoSave());
        this.getModel().setValue("fbillpush", rule.isBillPush());
        // Both condition fields default to empty strings, so a rule without a run condition clears
        // any condition shown earlier.
        String runConditionJson = "";
        String runConditionDesc = "";
        if (rule.getRunCondition() != null) {
            // The condition object is stored as JSON in one field, and its readable expression
            // text goes to the description field.
            runConditionJson = SerializationUtils.toJsonString(rule.getRunCondition());
            runConditionDesc = rule.getRunCondition().getExprDesc();
        }
        this.getModel().setValue("fruncondition", runConditionJson);
        this.getModel().setValue("frunconditiondesc", runConditionDesc);
    }

    /**
     * Each main entry key is written and its change method run before the matching sub-entry key
     * is written. changeTgtLinkEntity and changeSrcLinkEntity clear the sub-entry value and
     * rebuild its combo, so reversing the order would wipe the sub-entry key just loaded.
     */
    private void setLinkEntryPolicy(ConvertRuleElement rule) {
        LinkEntityPolicy policy = rule.getLinkEntityPolicy();
        this.getModel().setValue("ftargetentrykey", policy.getTargetEntryKey());
        this.changeTgtLinkEntity(policy.getTargetEntryKey());
        this.getModel().setValue("ftargetsubentrykey", policy.getTargetSubEntryKey());
        this.getModel().setValue("fsourceentrykey", policy.getSourceEntryKey());
        this.changeSrcLinkEntity(policy.getSourceEntryKey());
        this.getModel().setValue("fsourcesubentrykey", policy.getSourceSubEntryKey());
        this.getModel().setValue("fsourcelayout", policy.getSourceLayout());
        // Only LinkRecordType.Link turns the check box on; every other record type maps to false.
        if (policy.getLinkRecordType() == LinkRecordType.Link) {
            this.getModel().setValue("flinkrecord", true);
        } else {
            this.getModel().setValue("flinkrecord", false);
        }

    }

    /**
     * Fills the bill type map grid from the rule and rebuilds both bill type combos, adding
     * captions for ids the combos do not know.
     */
    public void setBillTypeMapPolicy(ConvertRuleElement rule) {
        // Adding or testing bill type rows is enabled only when both source and target headers
        // carry a bill type property. If either main type is null, getBillTypeProp returns null
        // and the buttons are disabled.
        boolean enableAddRow = this.getBillTypeProp(this.plugin.getRuleFormHelper().getSrcMainType()) != null && this.getBillTypeProp(this.plugin.getRuleFormHelper().getTgtMainType()) != null;
        this.getView().setEnable(enableAddRow, new String[]{"bar_billtype_newentry", "bar_billtype_test"});
        BillTypeMapPolicy policy = rule.getBillTypeMapPolicy();
        // The count comes from the unsorted list. The sorted copy has the same size, so the count
        // stays valid as the loop bound.
        int mapItemCount = policy.getItems().size();
        int rowCount = this.getModel().getEntryRowCount("billtypemappolicy");
        int rowIndex;
        // Resizes the grid to the item count. With 2 rows and 5 items, 3 rows are appended. With 5
        // rows and 2 items, rows 4, 3 and 2 are deleted from the bottom, so the lower indexes do
        // not shift.
        if (rowCount < mapItemCount) {
            this.getModel().batchCreateNewEntryRow("billtypemappolicy", mapItemCount - rowCount);
        }

        if (rowCount > mapItemCount) {
            for(rowIndex = rowCount - 1; rowIndex >= mapItemCount; --rowIndex) {
                this.getModel().deleteEntryRow("billtypemappolicy", rowIndex);
            }
        }

        // Combo item maps are keyed by the bill type id string. Placeholders for unknown ids are
        // added to these maps below, so every stored id has a caption.
        Map<String, ComboItem> sourceBillTypeItems = this.plugin.getRuleFormHelper().buildSourceBillTypeItems();
        Map<String, ComboItem> targetBillTypeItems = this.plugin.getRuleFormHelper().buildTargetBillTypeItems();
        // Replaces the rule's own item list with a copy ordered by seq, so the rule object is
        // reordered as well as the grid.
        policy.setItems(sortBillTypeMapItems(policy));

        // The row index equals the position in the sorted list, which ties each grid row to one
        // map item.
        for(rowIndex = 0; rowIndex < mapItemCount; ++rowIndex) {
            BillTypeMapItem mapItem = policy.getItems().get(rowIndex);
            this.getModel().setValue("billtypemapitemid", mapItem.getId(), rowIndex);
            String srcId;
            // The source types All and Others are matched case-insensitively and written as fixed
            // combo values. No bill type id or name is looked up for them.
            if (StringUtils.equalsIgnoreCase(mapItem.getSourceType(), "All")) {
                this.getModel().setValue("sourcebilltype", "All", rowIndex);
            } else if (StringUtils.equalsIgnoreCase(mapItem.getSourceType(), "Others")) {
                this.getModel().setValue("sourcebilltype", "Others", rowIndex);
            } else {
                // Any other source type is stored as its numeric bill type id turned into a
                // string, which is the key used in the combo map.
                srcId = String.valueOf(mapItem.getSourceBillTypeId());
                this.getModel().setValue("sourcebilltype", srcId, rowIndex);
                String srcName;
                if (sourceBillTypeItems.containsKey(srcId)) {
                    mapItem.setSourceBillTypeName(sourceBillTypeItems.get(srcId).getCaption().toString());
                } else {
                    // An id missing from the combo map gets a localized caption built from the id,
                    // and that caption is also added to the map, so the row still shows a
                    // selectable value.
                    srcName = String.format(ResManager.loadKDString("%s(未知类型)", "ConvertRuleEdit_12", "bos-botp-formplugin", new Object[0]), String.valueOf(mapItem.getSourceBillTypeId()));
                    mapItem.setSourceBillTypeName(srcName);
                    ComboItem item = new ComboItem(new LocaleString(srcName), srcId);
                    sourceBillTypeItems.put(item.getId(), item);
                }
            }

            this.getModel().setValue("pushtype", mapItem.getPushType(), rowIndex);
            String tgtName;
            // A target id of 0 leaves the target cell empty. Any other id is resolved the same way
            // as on the source side, including the placeholder for unknown ids.
            if (Long.compare(0L, mapItem.getTargetBillTypeId()) == 0) {
                this.getModel().setValue("targetbilltype", "", rowIndex);
            } else {
                String targetId = String.valueOf(mapItem.getTargetBillTypeId());
                if (targetBillTypeItems.containsKey(targetId)) {
                    mapItem.setTargetBillTypeName(targetBillTypeItems.get(targetId).getCaption().toString());
                } else {
                    tgtName = String.format(ResManager.loadKDString("%s(未知类型)", "ConvertRuleEdit_12", "bos-botp-formplugin", new Object[0]), mapItem.getTargetBillTypeId());
                    mapItem.setTargetBillTypeName(tgtName);
                    ComboItem item = new ComboItem(new LocaleString(tgtName), targetId);
                    targetBillTypeItems.put(item.getId(), item);
                }

                this.getModel().setValue("targetbilltype", String.valueOf(mapItem.getTargetBillTypeId()), rowIndex);
            }

            // The row description is the item's toString, taken after the source and target names
            // above were assigned to the item.
            this.getModel().setValue("billtypemapitemdesc", mapItem.toString(), rowIndex);
        }

        // Both combo lists are replaced once, after the loop, so they include every placeholder
        // added for unknown ids.
        ComboEdit edit1 = (ComboEdit)this.getView().getControl("sourcebilltype");
        edit1.setComboItems(new ArrayList(sourceBillTypeItems.values()));
        ComboEdit edit2 = (ComboEdit)this.getView().getControl("targetbilltype");
        edit2.setComboItems(new ArrayList(targetBillTypeItems.values()));
    }

    /**
     * Returns a new list of the policy's items in ascending seq order; a null policy yields an
     * empty list. List.sort is stable, so items with equal seq keep their stored order.
     */
    private List<BillTypeMapItem> sortBillTypeMapItems(BillTypeMapPolicy policy) {
        List<BillTypeMapItem> list = new ArrayList();
        if (policy != null) {
            list.addAll(policy.getItems());
        }

        list.sort(Comparator.comparingInt(BillTypeMapItem::getSeq));
        return list;
    }

    /**
     * Builds one grid row per attachment panel on the target form, each filled from the rule's
     * mapping for that panel or from a default item.
     */
    public void setAttachmentPanelMapPolicy(ConvertRuleElement rule) {
        MainEntityType tgtMainType = this.plugin.getRuleFormHelper().getTgtMainType();
        MainEntityType srcMainType = this.plugin.getRuleFormHelper().getSrcMainType();
        // Both main types are required. When either is missing, the method throws a business
        // exception with a localized message instead of clearing the grid.
        if (tgtMainType != null && srcMainType != null) {
            List<ControlAp<?>> targetPanels = this.getAttachmentPanels(tgtMainType.getName());
            List<ControlAp<?>> sourcePanels = this.getAttachmentPanels(srcMainType.getName());
            // When either form has no attachment panels, nothing can be mapped, so all rows are
            // removed.
            if (!targetPanels.isEmpty() && !sourcePanels.isEmpty()) {
                this.initAttachmentPanelComboItems("sourceattachmentpanel", sourcePanels);
                this.initAttachmentPanelComboItems("targetattachmentpanel", targetPanels);
                AttachmentPanelMapPolicy policy = rule.getAttachmentPanelMapPolicy();
                // Mapping items are keyed by target panel key. If two items name the same target
                // panel, the later one wins. Items for panels that are not on the target form get
                // no row.
                Map<String, AttachmentPanelMapItem> attachMaps = new HashMap(16);
                Iterator iterator = policy.getItems().iterator();

                while(iterator.hasNext()) {
                    AttachmentPanelMapItem item = (AttachmentPanelMapItem)iterator.next();
                    attachMaps.put(item.getTargetAttachmentPanel(), item);
                }

                // The row count follows the target panels, not the policy items, and uses the same
                // grow-or-trim-from-bottom rule as the other grids.
                int allAttachsCount = targetPanels.size();
                int rowCount = this.getModel().getEntryRowCount("attachmentpanelmappolicy");
                if (rowCount < allAttachsCount) {
                    this.getModel().batchCreateNewEntryRow("attachmentpanelmappolicy", allAttachsCount - rowCount);
                }

                int rowIndex;
                if (rowCount > allAttachsCount) {
                    for(rowIndex = rowCount - 1; rowIndex >= allAttachsCount; --rowIndex) {
                        this.getModel().deleteEntryRow("attachmentpanelmappolicy", rowIndex);
                    }
                }

                rowIndex = 0;
                iterator = targetPanels.iterator();

                while(iterator.hasNext()) {
                    ControlAp<?> attachmentPanelAp = (ControlAp)iterator.next();
                    String targetKey = attachmentPanelAp.getKey();
                    this.getModel().setValue("targetattachmentpanel", targetKey, rowIndex);
                    // A panel without a mapping is filled from a fresh AttachmentPanelMapItem, so
                    // its row is overwritten rather than keeping values from an earlier rule.
                    AttachmentPanelMapItem item = attachMaps.get(targetKey);
                    if (item != null) {
                        this.fillAttachmentPanelMapRow(item, rowIndex);
                    } else {
                        AttachmentPanelMapItem blankItem = new AttachmentPanelMapItem();
                        this.fillAttachmentPanelMapRow(blankItem, rowIndex);
                    }

                    ++rowIndex;
                }

            } else {
                this.getModel().deleteEntryData("attachmentpanelmappolicy");
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("获取主实体类型失败", "ConvertRuleEdit_81", "bos-botp-formplugin", new Object[0]));
        }
    }

    /**
     * Fills a combo with one item per panel, in the order given: the caption is the panel name and
     * the value is the panel key. The for statement adds each item in its update clause, after the
     * body has built it.
     */
    private void initAttachmentPanelComboItems(String comboKey, List<ControlAp<?>> comboPanels) {
        List<ComboItem> items = new ArrayList(comboPanels.size());

        ComboItem item;
        for(Iterator iterator = comboPanels.iterator(); iterator.hasNext(); items.add(item)) {
            ControlAp<?> attachmentPanelAp = (ControlAp)iterator.next();
            item = new ComboItem(attachmentPanelAp.getName(), attachmentPanelAp.getKey());
        }

        ComboEdit comboEdit = (ComboEdit)this.getView().getControl(comboKey);
        comboEdit.setComboItems(items);
    }

    /**
     * Writes the item's id, source panel and merge type into one row; the caller sets the target
     * panel cell.
     */
    private void fillAttachmentPanelMapRow(AttachmentPanelMapItem attachMapItem, int rowIndex) {
        this.getModel().setValue("attachmentpanelmapitemid", attachMapItem.getId(), rowIndex);
        this.getModel().setValue("sourceattachmentpanel", attachMapItem.getSourceAttachmentPanel(), rowIndex);
        this.getModel().setValue("attachmentmergetype", attachMapItem.getAttachmentPanelMergeType(), rowIndex);
    }

    /**
     * Reads the runtime form metadata for the form number, keeps only attachment panel controls,
     * and sorts them by parent id and then by index.
     */
    private List<ControlAp<?>> getAttachmentPanels(String formId) {
        FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Form), MetaCategory.Form);
        List<ControlAp<?>> aps = (List)formMetadata.getItems().stream().filter(item -> {
            return item instanceof AttachmentPanelAp;
        }).collect(Collectors.toList());
        // Panels with no parent sort first, then panels by parent id string, then by index within
        // the same parent. For example, (null, 2), (b, 0), (a, 5) become (null, 2), (a, 5), (b,
        // 0).
        Collections.sort(aps, new Comparator<ControlAp<?>>() {
            public int compare(ControlAp<?> o1, ControlAp<?> o2) {
                int compareValue = 0;
                if (o1.getParentId() == null && o2.getParentId() == null) {
                    compareValue = 0;
                } else if (o1.getParentId() == null && o2.getParentId() != null) {
                    compareValue = -1;
                } else if (o1.getParentId() != null && o2.getParentId() == null) {
                    compareValue = 1;
                } else {
                    compareValue = o1.getParentId().compareTo(o2.getParentId());
                }

                if (compareValue != 0) {
                    return compareValue;
                } else {
                    return Integer.compare(o1.getIndex(), o2.getIndex());
                }
            }
        });
        return aps;
    }

    /**
     * Builds one grid row per convertible field of the target main type, each filled from the
     * rule's mapping for that field or from a default FieldMapItem.
     */
    public void setFieldMapPolicy(ConvertRuleElement rule) {
        MainEntityType targetMainType = this.plugin.getRuleFormHelper().getTgtMainType();
        MainEntityType sourceMainType = this.plugin.getRuleFormHelper().getSrcMainType();
        if (targetMainType != null && sourceMainType != null) {
            FieldMapPolicy policy = rule.getFieldMapPolicy();
            // Mapping items are keyed by target field key. A later duplicate replaces an earlier
            // one, and mappings for fields not listed below get no row.
            Map<String, FieldMapItem> fieldMaps = new HashMap(16);
            Iterator iterator = policy.getFieldMaps().iterator();

            while(iterator.hasNext()) {
                FieldMapItem item = (FieldMapItem)iterator.next();
                fieldMaps.put(item.getTargetFieldKey(), item);
            }

            BillTreeBuildParameter billTreeBuildParameter = new BillTreeBuildParameter(targetMainType);
            int allFieldCount = 0;
            List<IDataEntityProperty> allFields = new ArrayList();
            Iterator iter_entity = targetMainType.getAllEntities().values().iterator();

            while(iter_entity.hasNext()) {
                EntityType entityType = (EntityType)iter_entity.next();
                Iterator iter_field = entityType.getFields().values().iterator();

                while(iter_field.hasNext()) {
                    IDataEntityProperty property = (IDataEntityProperty)iter_field.next();
                    // A field is listed only if it is a field handle marked convertible, passes
                    // isSupportConvField for the target type, and is not reported as a
                    // form-invisible field by BillTreeBuildParameter.
                    if (property instanceof IFieldHandle && ((IFieldHandle)property).isConvertTote() && EntityParseHelper.isSupportConvField(targetMainType, property) && !billTreeBuildParameter.isFormDisVisitField(property)) {
                        allFields.add(property);
                        // allFieldCount always ends equal to allFields.size().
                        ++allFieldCount;
                    }
                }
            }

            // Sorting uses FieldSeqComparator over the target type, so row order comes from that
            // comparator, not from the order in which entities are iterated.
            allFields.sort(new FieldSeqComparator(targetMainType));
            int rowCount = this.getModel().getEntryRowCount("fieldmappolicy");
            if (rowCount < allFieldCount) {
                this.getModel().batchCreateNewEntryRow("fieldmappolicy", allFieldCount - rowCount);
            }

            int rowIndex;
            if (rowCount > allFieldCount) {
                for(rowIndex = rowCount - 1; rowIndex >= allFieldCount; --rowIndex) {
                    this.getModel().deleteEntryRow("fieldmappolicy", rowIndex);
                }
            }

            rowIndex = 0;
            iterator = allFields.iterator();

            while(iterator.hasNext()) {
                IDataEntityProperty property = (IDataEntityProperty)iterator.next();
                // The cast expects each listed field to be a DynamicProperty; its name is the key
                // used both in the grid and in the mapping lookup.
                DynamicProperty field = (DynamicProperty)property;
                String targetFieldKey = field.getName();
                String targetFieldName = EntityParseHelper.buildPropFullCaption(property);
                this.getModel().setValue("ftargetfield", targetFieldKey, rowIndex);
                this.getModel().setValue("ftargetfieldname", targetFieldName, rowIndex);
                FieldMapItem item = fieldMaps.get(targetFieldKey);
                if (item != null) {
                    this.fillFieldMapRow(sourceMainType, item, rowIndex);
                } else {
                    // A field without a mapping is written from a newly created item instead of
                    // keeping an earlier rule's cells.
                    FieldMapItem blankItem = new FieldMapItem();
                    this.fillFieldMapRow(sourceMainType, blankItem, rowIndex);
                }

                ++rowIndex;
            }
        } else {
            // Without both main types no field can be listed, so the whole grid is emptied.
            this.getModel().deleteEntryData("fieldmappolicy");
        }

    }

    /**
     * Loads the rule's filter into the filter grid control. A missing condition, or a missing
     * inner filter, loads an empty FilterCondition so the grid does not keep an earlier filter.
     */
    public void setFilterCondition(ConvertRuleElement rule) {
        FilterPolicy filterPolicy = rule.getFilterPolicy();
        FilterCondition filterCondition = null;
        if (filterPolicy.getCondition() != null && filterPolicy.getCondition().getFilterCondition() != null) {
            filterCondition = filterPolicy.getCondition().getFilterCondition();
        } else {
            filterCondition = new FilterCondition();
        }

        FilterGrid filterGrid = (FilterGrid)this.getView().getControl("filtergrid");
        filterGrid.SetValue(filterCondition);
    }

    /**
     * Writes only the readable filter description to the model; a null description clears the
     * field.
     */
    public void setFilterPolicy(ConvertRuleElement rule) {
        FilterPolicy filterPolicy = rule.getFilterPolicy();
        if (filterPolicy.getCondition().getDescription() == null) {
            this.getModel().setValue("filterdesc", (Object)null);
        } else {
            this.getModel().setValue("filterdesc", filterPolicy.getCondition().getDescription().toString());
        }

    }

    /**
     * Resizes the business rule grid to the number of actions and writes one row per action in seq
     * order.
     */
    private void setBizRulePolicy(ConvertRuleElement rule) {
        String entityKey = "bizrulepolicy";
        int rowCount = this.getModel().getEntryRowCount(entityKey);
        BizRulePolicy policy = rule.getBizRulePolicy();
        int i;
        // No actions clears all rows, and more actions than rows appends the difference. Otherwise
        // rows are deleted from the last one down: with 5 rows and 2 actions, indexes 4, 3 and 2
        // are deleted.
        if (policy.getActions().size() == 0) {
            this.getModel().deleteEntryData(entityKey);
        } else if (policy.getActions().size() > rowCount) {
            this.getModel().batchCreateNewEntryRow(entityKey, policy.getActions().size() - rowCount);
        } else {
            for(i = rowCount; i > policy.getActions().size(); --i) {
                this.getModel().deleteEntryRow(entityKey, i - 1);
            }
        }

        // Sorts a copy by ascending seq, so the rule's own action list keeps its order.
        List<CRBizRuleElement> bizRules = new ArrayList();
        bizRules.addAll(policy.getActions());
        bizRules.sort(new Comparator<CRBizRuleElement>() {
            public int compare(CRBizRuleElement o1, CRBizRuleElement o2) {
                if (o1.getSeq() < o2.getSeq()) {
                    return -1;
                } else {
                    return o1.getSeq() > o2.getSeq() ? 1 : 0;
                }
            }
        });
        i = 0;
        Iterator iterator = bizRules.iterator();

        while(iterator.hasNext()) {
            CRBizRuleElement bizRule = (CRBizRuleElement)iterator.next();
            this.getModel().setValue("br_id", bizRule.getId(), i);
            this.getModel().setValue("br_enabled", bizRule.isEnabled(), i);
            // The whole action is serialized to JSON in a row field, alongside its id, enabled
            // flag and description text.
            this.getModel().setValue("br_bizruleitem", SerializationUtils.toJsonString(bizRule), i);
            this.getModel().setValue("br_bizruledesc", bizRule.getDescription().toString(), i);
            ++i;
        }

    }

    /**
     * Uses the same resize and seq ordering as setBizRulePolicy, applied to conversion plugins.
     * The plugin's type is stored as a string, and the full plugin as JSON.
     */
    private void setPluginPolicy(ConvertRuleElement rule) {
        String entityKey = "pluginpolicy";
        int rowCount = this.getModel().getEntryRowCount(entityKey);
        PlugInPolicy policy = rule.getPlugInPolicy();
        int plugCount = policy.getPlugins().size();
        int i;
        // Zero plugins removes every row; with 1 row and 3 plugins, 2 rows are appended.
        if (plugCount == 0) {
            this.getModel().deleteEntryData(entityKey);
        } else if (plugCount > rowCount) {
            this.getModel().batchCreateNewEntryRow(entityKey, plugCount - rowCount);
        } else {
            for(i = rowCount; i > plugCount; --i) {
                this.getModel().deleteEntryRow(entityKey, i - 1);
            }
        }

        List<CRPlugin> crPlugins = new ArrayList();
        crPlugins.addAll(policy.getPlugins());
        crPlugins.sort(new Comparator<CRPlugin>() {
            public int compare(CRPlugin o1, CRPlugin o2) {
                if (o1.getSeq() < o2.getSeq()) {
                    return -1;
                } else {
                    return o1.getSeq() > o2.getSeq() ? 1 : 0;
                }
            }
        });
        i = 0;
        Iterator iterator = crPlugins.iterator();

        while(iterator.hasNext()) {
            CRPlugin crPlugin = (CRPlugin)iterator.next();
            this.getModel().setValue("f_pl_enabled", crPlugin.isEnabled(), i);
            this.getModel().setValue("f_pl_type", String.valueOf(crPlugin.getType()), i);
            this.getModel().setValue("f_pl_classname", crPlugin.getClassName(), i);
            this.getModel().setValue("f_pl_displayname", crPlugin.getDisplayName(), i);
            this.getModel().setValue("f_pl_description", crPlugin.getDescription(), i);
            this.getModel().setValue("f_pl_plugin", SerializationUtils.toJsonString(crPlugin), i);
            ++i;
        }

    }

    /**
     * Option values are written only when the model has a pushmutex property. A model without it
     * skips every option, not just that one.
     */
    private void setOptionPolicy(ConvertRuleElement rule) {
    	if(this.getModel().getProperty("pushmutex")!=null) {
    		this.getModel().setValue("pushmutex", Boolean.valueOf(rule.getOptionPolicy().isPushMutex()));
            this.getModel().setValue("pushonetime", Boolean.valueOf(rule.getOptionPolicy().isPushOneTime()));
            this.getModel().setValue("checkbaseenable", rule.getOptionPolicy().isCheckBaseEnable());
            this.getModel().setValue("mulcombobaseenable", rule.getOptionPolicy().getMulComboBaseEnableStr());
            this.getModel().setValue("createreport", rule.getOptionPolicy().isCreateReport());
            this.getModel().setValue("reportstarttime", rule.getOptionPolicy().getReportStartTime());
            this.getModel().setValue("reportendtime", rule.getOptionPolicy().getReportEndTime());
            this.getModel().setValue("convertsnapshot", rule.getOptionPolicy().isConvertSnapshot());
    	}
    }

    /**
     * Clears the target sub-entry value, then shows the sub-entry combo only when the chosen entry
     * has sub-entries. The combo is refilled with a blank item plus those sub-entries.
     */
    public void changeTgtLinkEntity(String entityKey) {
        this.getModel().setValue("ftargetsubentrykey", "");
        // A blank entry key hides the combo and leaves its item list unchanged.
        if (StringUtils.isBlank(entityKey)) {
            this.getView().setVisible(false, new String[]{"ftargetsubentrykey"});
        } else {
            List<SubEntryType> subEntrys = new ArrayList();
            if (this.plugin.getRuleFormHelper().getTgtMainType() != null) {
                Iterator entityIterator = this.plugin.getRuleFormHelper().getTgtMainType().getAllEntities().values().iterator();

                while(entityIterator.hasNext()) {
                    EntityType entity = (EntityType)entityIterator.next();
                    // Sub-entries are matched by their parent's name, ignoring case. With no
                    // target main type the list stays empty, so the combo is hidden and holds only
                    // the blank item.
                    if (entity instanceof SubEntryType && entity.getParent() != null && entity.getParent().getName().equalsIgnoreCase(entityKey)) {
                        subEntrys.add((SubEntryType)entity);
                    }
                }
            }

            if (subEntrys.size() == 0) {
                this.view.setVisible(false, new String[]{"ftargetsubentrykey"});
            } else {
                this.view.setVisible(true, new String[]{"ftargetsubentrykey"});
            }

            this.fillLinkSubEntityCombo("ftargetsubentrykey", subEntrys);
        }
    }

    /**
     * Source-side counterpart of changeTgtLinkEntity, using the source main type and the
     * fsourcesubentrykey combo.
     */
    public void changeSrcLinkEntity(String entityKey) {
        this.getModel().setValue("fsourcesubentrykey", "");
        if (StringUtils.isBlank(entityKey)) {
            this.getView().setVisible(false, new String[]{"fsourcesubentrykey"});
        } else {
            List<SubEntryType> subEntrys = new ArrayList();
            if (this.plugin.getRuleFormHelper().getSrcMainType() != null) {
                Iterator entityIterator = this.plugin.getRuleFormHelper().getSrcMainType().getAllEntities().values().iterator();

                while(entityIterator.hasNext()) {
                    EntityType entity = (EntityType)entityIterator.next();
                    if (entity instanceof SubEntryType && entity.getParent() != null && entity.getParent().getName().equalsIgnoreCase(entityKey)) {
                        subEntrys.add((SubEntryType)entity);
                    }
                }
            }

            if (subEntrys.size() == 0) {
                this.view.setVisible(false, new String[]{"fsourcesubentrykey"});
            } else {
                this.view.setVisible(true, new String[]{"fsourcesubentrykey"});
            }

            this.fillLinkSubEntityCombo("fsourcesubentrykey", subEntrys);
        }
    }

    /**
     * Refills the target entry, source entry and source layout combos. Each reads its main type
     * from the rule form helper and still fills its combo when that type is null.
     */
    public void fillLinkEntityCombo() {
        this.fillTgtLinkEntityCombo();
        this.fillSrcLinkEntityCombo();
        this.fillSrcLayoutCombo();
    }

    private void fillSrcLinkEntityCombo() {
        MainEntityType mainType = this.plugin.getRuleFormHelper().getSrcMainType();
        List<ComboItem> entryItems = this.buildEntryComboItems(mainType);
        ComboEdit entryEditor = (ComboEdit)this.getView().getControl("fsourceentrykey");
        entryEditor.setComboItems(entryItems);
    }

    /**
     * Lists layouts for the source form: first a default item whose value is the main type number,
     * then one item per form design row returned by the metadata query.
     */
    private void fillSrcLayoutCombo() {
        MainEntityType mainType = this.plugin.getRuleFormHelper().getSrcMainType();
        List<ComboItem> comboItems = new ArrayList();
        if (mainType != null) {
            ComboItem defItem = new ComboItem(new LocaleString(ResManager.loadKDString("默认布局", "ConvertRuleEdit_13", "bos-botp-formplugin", new Object[0])), mainType.getName());
            comboItems.add(defItem);
            // Selects form designs whose entity design number equals the main type number while
            // their own form number differs from it. Designs of type "2" and of the mobile bill
            // form model are excluded. Names come from a left join on the current language, so a
            // design without a localized name gives a null caption.
            String sql = "select t0.fnumber, t1.fname   from t_meta_formdesign t0   left join t_meta_formdesign_l t1 on (t0.fid = t1.fid and t1.flocaleid = ?)   left join t_meta_entitydesign t2 on (t0.fentityid = t2.fid and t0.fnumber <> t2.fnumber)  where t0.ftype <> ?    and t2.fnumber = ?    and t0.fmodeltype <> ? ";
            // The parameters bind to the ? markers by position, so their order must match the SQL:
            // locale, type, entity number, model type.
            SqlParameter[] sqlParams = new SqlParameter[]{new SqlParameter(":FLocaleId", 12, Lang.get().toString()), new SqlParameter(":FType", 12, "2"), new SqlParameter(":FNumber", 12, mainType.getName()), new SqlParameter(":FModelType", 12, "MobileBillFormModel")};
            // Adds one combo item per result row, with the number as value and the localized name
            // as caption, appending to the list declared above.
            ResultSetHandler<Boolean> action = new ResultSetHandler<Boolean>() {
                public Boolean handle(ResultSet rs) throws SQLException {
                    while(rs.next()) {
                        String number = rs.getString(1);
                        String name = rs.getString(2);
                        ComboItem item = new ComboItem(new LocaleString(name), number);
                        comboItems.add(item);
                    }

                    return true;
                }
            };
            // Runs on the metadata route. The handler fills comboItems before the combo is set
            // below.
            DB.query(DBRoute.meta, sql, sqlParams, action);
        }

        ComboEdit editor = (ComboEdit)this.getView().getControl("fsourcelayout");
        // If the layout control is not on the form, the items are built but never shown.
        if (editor != null) {
            editor.setComboItems(comboItems);
        }

    }

    private void fillTgtLinkEntityCombo() {
        MainEntityType mainType = this.plugin.getRuleFormHelper().getTgtMainType();
        List<ComboItem> entryItems = this.buildEntryComboItems(mainType);
        ComboEdit entryEditor = (ComboEdit)this.getView().getControl("ftargetentrykey");
        entryEditor.setComboItems(entryItems);
    }

    /**
     * Builds the sub-entry combo with a leading blank item whose value is the empty string, so no
     * sub-entry can be chosen, followed by each sub-entry's name and display name.
     */
    private void fillLinkSubEntityCombo(String comboFldKey, List<SubEntryType> subEntrys) {
        List<ComboItem> subEntryItems = new ArrayList(10);
        ComboItem blankItem = new ComboItem();
        blankItem.setValue("");
        blankItem.setCaption(new LocaleString());
        subEntryItems.add(blankItem);
        Iterator subEntryIterator = subEntrys.iterator();

        while(subEntryIterator.hasNext()) {
            SubEntryType entity = (SubEntryType)subEntryIterator.next();
            ComboItem subEntryItem = new ComboItem();
            subEntryItem.setValue(entity.getName());
            subEntryItem.setCaption(entity.getDisplayName());
            subEntryItems.add(subEntryItem);
        }

        ComboEdit subEntryEditor = (ComboEdit)this.getView().getControl(comboFldKey);
        subEntryEditor.setComboItems(subEntryItems);
    }

    /**
     * Offers every base-data property of the source main type, from the header and every entry,
     * for the mulcombobaseenable combo.
     */
    public void fillCheckBaseEnableCombo() {
        ComboEdit propertyField = (ComboEdit)this.view.getControl("mulcombobaseenable");
        List<String> splitKeys = new ArrayList();
        List<String> splitValues = new ArrayList();
        // Throws a localized business exception when the source main type cannot be resolved.
        if (this.plugin.getRuleFormHelper().getSrcMainType() == null) {
            throw new KDBizException(ResManager.loadKDString("获取主实体类型失败", "ConvertRuleEdit_81", "bos-botp-formplugin", new Object[0]));
        } else {
            Map<String, EntityType> entities = this.plugin.getRuleFormHelper().getSrcMainType().getAllEntities();
            Iterator entityIterator = entities.values().iterator();

            while(entityIterator.hasNext()) {
                EntityType entityType = (EntityType)entityIterator.next();
                DataEntityPropertyCollection properties = entityType.getProperties();
                Iterator iterator = properties.iterator();

                while(iterator.hasNext()) {
                    IDataEntityProperty property = (IDataEntityProperty)iterator.next();
                    if (property instanceof BasedataProp) {
                        // Display names fall back to the internal name when missing. Any entity
                        // that is not an EntryType is labelled with the localized header caption
                        // instead.
                        String entityTypeDisplayName = entityType.getDisplayName() == null ? entityType.getName() : entityType.getDisplayName().toString();
                        if (!(entityType instanceof EntryType)) {
                            entityTypeDisplayName = ResManager.loadKDString("单据头", "ConvertRuleEdit_14", "bos-botp-formplugin", new Object[0]);
                        }

                        String propertyDisplayName = property.getDisplayName() == null ? property.getName() : property.getDisplayName().toString();
                        // The caption format is entity.property (key). For example, an entry shown
                        // as Items with a property Material keyed material gives Items.Material
                        // (material); the value is just the key.
                        splitKeys.add(String.format("%s.%s (%s)", entityTypeDisplayName, propertyDisplayName, property.getName()));
                        splitValues.add(property.getName());
                    }
                }
            }

            // The two lists are filled in step, so index i in each refers to the same property.
            List<ComboItem> propertyItems = new ArrayList(splitKeys.size());

            for(int i = 0; i < splitKeys.size(); ++i) {
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(splitKeys.get(i)));
                comboItem.setValue(splitValues.get(i));
                propertyItems.add(comboItem);
            }

            propertyField.setComboItems(propertyItems);
        }
    }

    /**
     * Returns a blank item, then a header item whose value is the main type number, then one item
     * per entry type that is not a link entry. A null main type yields only the blank item.
     */
    private List<ComboItem> buildEntryComboItems(MainEntityType mainType) {
        List<ComboItem> entryItems = new ArrayList();
        String currLCId = Lang.get().toString();
        ComboItem blankItem = new ComboItem();
        blankItem.setValue("");
        blankItem.setCaption(new LocaleString());
        entryItems.add(blankItem);
        if (mainType != null) {
            Map<String, EntityType> entitys = mainType.getAllEntities();
            ComboItem headItem = new ComboItem();
            headItem.setValue(mainType.getName());
            // The header caption is stored for the current language only.
            headItem.setCaption(new LocaleString(currLCId, ResManager.loadKDString("单据头", "ConvertRuleEdit_14", "bos-botp-formplugin", new Object[0])));
            entryItems.add(headItem);

            Iterator entityIterator = entitys.values().iterator();
            while(entityIterator.hasNext()) {
                EntityType entity = (EntityType)entityIterator.next();
                if (!(entity instanceof LinkEntryType) && entity instanceof EntryType) {
                    ComboItem entryItem = new ComboItem();
                    entryItem.setValue(entity.getName());
                    entryItem.setCaption(entity.getDisplayName());
                    entryItems.add(entryItem);
                }
            }
        }

        return entryItems;
    }

    /**
     * Scans the main type's own properties in iteration order and returns the first BillTypeProp.
     * Returns null when the type is null or has no such property.
     */
    public BillTypeProp getBillTypeProp(MainEntityType mainType) {
        if (mainType == null) {
            return null;
        } else {
            Iterator propertyIterator = mainType.getProperties().iterator();

            IDataEntityProperty property;
            do {
                if (!propertyIterator.hasNext()) {
                    return null;
                }

                property = (IDataEntityProperty)propertyIterator.next();
            } while(!(property instanceof BillTypeProp));

            return (BillTypeProp)property;
        }
    }

    /**
     * Loads filter columns for the source main type into the filter grid; with no source type the
     * grid is left unchanged.
     */
    public void fillFilterGridFields() {
        MainEntityType mainType = this.plugin.getRuleFormHelper().getSrcMainType();
        if (mainType == null) {
            return;
        }

        FilterFieldBuildOption option = new FilterFieldBuildOption();
        // Columns are built in compatible product mode, and invalid ones are removed before the
        // grid receives them.
        option.setCompatibleProductMode(true);
        List<Map<String, Object>> cols = FormTreeBuilder.buildFilterColumns(mainType, option);
        this.removeInvalidFilterColumns(mainType, cols);
        FilterGrid filterGrid = (FilterGrid)this.getView().getControl("filtergrid");
        filterGrid.setEntityNumber(mainType.getName());
        filterGrid.setFilterColumns(cols);
    }

    /**
     * Removes columns in place through the iterator. A column whose field name is not in
     * getAllFields gets null from the lookup, fails the instanceof test, and is kept.
     */
    private void removeInvalidFilterColumns(MainEntityType entityType, List<Map<String, Object>> cols) {
        Map<String, IDataEntityProperty> fields = entityType.getAllFields();
        Iterator iterator = cols.iterator();

        while(iterator.hasNext()) {
            Map col = (Map)iterator.next();
            // columns without a field name and picture fields are not usable as filter columns
            if (col == null || col.get("fieldName") == null || fields.get((String)col.get("fieldName")) instanceof PictureProp) {
                iterator.remove();
            }
        }
    }

    /**
     * Loads the group-by policy only when the rule has a source entity number. Each of the three
     * levels falls back to OneToOne when its mode is blank. The three combos are set first, then
     * the three key grids are filled from their comma-separated field lists.
     */
    public void setGroupBy(ConvertRuleElement rule) {
        if (!StringUtils.isBlank(rule.getSourceEntityNumber())) {
            GroupByPolicy byPolicy = rule.getGroupByPolicy();
            this.fillGroupBillCombo(StringUtils.isBlank(byPolicy.getGroupByMode()) ? String.valueOf(GroupByMode.OneToOne.getValue()) : String.valueOf(byPolicy.getGroupByMode().getValue()));
            this.fillGroupEntryCombo(StringUtils.isBlank(byPolicy.getGroupByMode2()) ? String.valueOf(GroupByMode.OneToOne.getValue()) : String.valueOf(byPolicy.getGroupByMode2().getValue()));
            this.fillGroupSubEntryCombo(StringUtils.isBlank(byPolicy.getGroupByMode3()) ? String.valueOf(GroupByMode.OneToOne.getValue()) : String.valueOf(byPolicy.getGroupByMode3().getValue()));
            this.fillGroupEntry("g_billentry", "g_billentrykey", "g_billentryname", byPolicy.getGroupByField());
            this.fillGroupEntry("g_entry", "g_entrykey", "g_entryname", byPolicy.getGroupByField2());
            this.fillGroupEntry("g_subentry", "g_subentrykey", "g_subentryname", byPolicy.getGroupByField3());
        }
    }

    /**
     * Fills one group-by grid from a comma-separated key list, dropping blank parts. For example,
     * "a,,b" gives two rows, a and b, and a null list removes every row.
     */
    public void fillGroupEntry(String entryKey, String fieldKey, String fieldName, String groupByField) {
        IDataModel model = this.getModel();
        MainEntityType srcMainType = this.plugin.getRuleFormHelper().getSrcMainType();
        int rowCount = model.getEntryRowCount(entryKey);
        String[] keys = groupByField == null ? new String[0] : groupByField.split(",");
        List<String> keyList = new ArrayList();

        for(int keyIndex = 0; keyIndex < keys.length; ++keyIndex) {
            String key = keys[keyIndex];
            if (StringUtils.isNotBlank(key)) {
                keyList.add(key);
            }
        }

        int row;
        // Appends missing rows or deletes surplus rows from the bottom; when the counts are equal,
        // the delete loop runs zero times.
        if (rowCount < keyList.size()) {
            model.batchCreateNewEntryRow(entryKey, keyList.size() - rowCount);
        } else {
            for(row = rowCount - 1; row >= keyList.size(); --row) {
                model.deleteEntryRow(entryKey, row);
            }
        }

        for(row = 0; row < keyList.size(); ++row) {
            String key = keyList.get(row);
            // The caption is built from the source main type; a blank caption falls back to the
            // raw key.
            String fieldCaption = EntityParseHelper.buildPropFullCaption(srcMainType, key);
            if (StringUtils.isBlank(fieldCaption)) {
                fieldCaption = key;
            }

            model.setValue(fieldKey, key, row);
            model.setValue(fieldName, fieldCaption, row);
        }

    }

    /**
     * Sets the bill-level group-by mode, then calls groupByChanged with this combo's key on a new
     * FieldEventHandler built over the same view, plugin and lock domain.
     */
    public void fillGroupBillCombo(String value) {
        this.getModel().setValue("g_billcombo", value);
        FieldEventHandler eventHandler = new FieldEventHandler(this.view, this.plugin, this.extControlDomain);
        eventHandler.groupByChanged("g_billcombo");
    }

    /**
     * Same as fillGroupBillCombo, for the entry-level combo g_entrycombo.
     */
    public void fillGroupEntryCombo(String value) {
        this.getModel().setValue("g_entrycombo", value);
        FieldEventHandler eventHandler = new FieldEventHandler(this.view, this.plugin, this.extControlDomain);
        eventHandler.groupByChanged("g_entrycombo");
    }

    /**
     * Same as fillGroupBillCombo, for the sub-entry-level combo g_subentrycombo.
     */
    public void fillGroupSubEntryCombo(String value) {
        this.getModel().setValue("g_subentrycombo", value);
        FieldEventHandler eventHandler = new FieldEventHandler(this.view, this.plugin, this.extControlDomain);
        eventHandler.groupByChanged("g_subentrycombo");
    }

    /**
     * Writes one field mapping row. Convert type and sum type are stored as the string form of
     * their enum values, and the source and formula cells are filled according to the convert
     * type.
     */
    private void fillFieldMapRow(MainEntityType sourceMainType, FieldMapItem fieldMapItem, int rowIndex) {
        this.getModel().setValue("fconverttype", String.valueOf(fieldMapItem.getFieldConvertType().getValue()), rowIndex);
        this.getModel().setValue("fsumtype", String.valueOf(fieldMapItem.getFieldSumType().getValue()), rowIndex);
        // SourceField keeps the source key and its full caption, with a blank key giving a blank
        // caption, and clears both formula cells.
        if (fieldMapItem.getFieldConvertType() == FieldConvertType.SourceField) {
            String sourceFieldKey = fieldMapItem.getSourceFieldKey();
            String sourceFieldName = StringUtils.isBlank(sourceFieldKey) ? "" : EntityParseHelper.buildPropFullCaption(sourceMainType, fieldMapItem.getSourceFieldKey());
            this.getModel().setValue("fsourcefield", sourceFieldKey, rowIndex);
            this.getModel().setValue("fsourcefieldname", sourceFieldName, rowIndex);
            this.getModel().setValue("ffieldformula", "", rowIndex);
            this.getModel().setValue("ffieldformuladesc", "", rowIndex);
        } else {
            this.getModel().setValue("fsourcefield", "", rowIndex);
            this.getModel().setValue("fsourcefieldname", "", rowIndex);
            // Formula, ByCondition and CONSTANT each store their object as JSON together with its
            // readable text, and a null object clears both cells. Any other convert type leaves
            // the formula cells as they were.
            if (fieldMapItem.getFieldConvertType() == FieldConvertType.Formula) {
                if (fieldMapItem.getFormula() == null) {
                    this.getModel().setValue("ffieldformula", "", rowIndex);
                    this.getModel().setValue("ffieldformuladesc", "", rowIndex);
                } else {
                    String formula = SerializationUtils.toJsonString(fieldMapItem.getFormula());
                    this.getModel().setValue("ffieldformula", formula, rowIndex);
                    this.getModel().setValue("ffieldformuladesc", fieldMapItem.getFormula().getExprDesc(), rowIndex);
                }
            } else if (fieldMapItem.getFieldConvertType() == FieldConvertType.ByCondition) {
                if (fieldMapItem.getValByConditions() == null) {
                    this.getModel().setValue("ffieldformula", "", rowIndex);
                    this.getModel().setValue("ffieldformuladesc", "", rowIndex);
                } else {
                    String formula = SerializationUtils.toJsonString(fieldMapItem.getValByConditions());
                    this.getModel().setValue("ffieldformula", formula, rowIndex);
                    this.getModel().setValue("ffieldformuladesc", fieldMapItem.getValByConditions().getDescription(), rowIndex);
                }
            } else if (fieldMapItem.getFieldConvertType() == FieldConvertType.CONSTANT) {
                if (fieldMapItem.getConstant() == null) {
                    this.getModel().setValue("ffieldformula", "", rowIndex);
                    this.getModel().setValue("ffieldformuladesc", "", rowIndex);
                } else {
                    String constant = SerializationUtils.toJsonString(fieldMapItem.getConstant());
                    this.getModel().setValue("ffieldformula", constant, rowIndex);
                    this.getModel().setValue("ffieldformuladesc", fieldMapItem.getConstant().getExprTran(), rowIndex);
                }
            }
        }

        // The draw filter flags are written for every convert type.
        this.getModel().setValue("fdrawfilter", fieldMapItem.isDrawFilter(), rowIndex);
        this.getModel().setValue("fdrawagainfilter", fieldMapItem.isDrawAgainFilter(), rowIndex);
    }

    /**
     * Fills source fields for rows that still lack one and use the SourceField convert type,
     * skipping rows the lock domain reports as locked.
     */
    public void autoMatchFields() {
        GetRuleHelper getRuleHelper = new GetRuleHelper(this.getView(), this.plugin, this.extControlDomain);
        String sourceEntityNumber = this.plugin.getRuleFormHelper().getSourceEntityNumber();
        // Main types are read from the entity metadata cache using the helper's entity numbers,
        // and the link entity sets come from GetRuleHelper.
        MainEntityType srcMainType = EntityMetadataCache.getDataEntityType(sourceEntityNumber);
        HashSet<String> srcLinkEntitys = getRuleHelper.getSourceLinkEntitys();
        String targetEntityNumber = this.plugin.getRuleFormHelper().getTargetEntityNumber();
        MainEntityType tgtMainType = EntityMetadataCache.getDataEntityType(targetEntityNumber);
        HashSet<String> tgtLinkEntitys = getRuleHelper.getTargetLinkEntitys();
        int rowCount = this.getModel().getEntryRowCount("fieldmappolicy");
        Map<Integer, String> targetFieldKeysByEntryRow = new HashMap(rowCount);

        for(int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
            String sourceFieldKey = (String)this.getModel().getValue("fsourcefield", rowIndex);
            // Only rows with a blank source field qualify. fconverttype must hold a numeric
            // string, because it is parsed as an integer.
            if (!StringUtils.isNotBlank(sourceFieldKey)) {
                int convertType = Integer.parseInt((String)this.getModel().getValue("fconverttype", rowIndex));
                if (convertType == FieldConvertType.SourceField.getValue()) {
                    String targetFieldKey = (String)this.getModel().getValue("ftargetfield", rowIndex);
                    targetFieldKeysByEntryRow.put(rowIndex, targetFieldKey);
                }
            }
        }

        Set<Integer> lockRowsFromFieldMapping = this.extControlDomain.getLockRowsFromFieldMapping(this.getView());
        // Locked rows are dropped before matching, so auto matching does not write to them.
        targetFieldKeysByEntryRow.entrySet().removeIf((entry) -> {
            return lockRowsFromFieldMapping.contains(entry.getKey());
        });
        Iterator<Map.Entry<Integer, String>> entryIterator = targetFieldKeysByEntryRow.entrySet().iterator();

        while(entryIterator.hasNext()) {
            Map.Entry<Integer, String> targetFieldKeyByEntryRow = entryIterator.next();
            this.autoMatch(srcMainType, srcLinkEntitys, tgtMainType, tgtLinkEntitys, targetFieldKeyByEntryRow.getKey(), targetFieldKeyByEntryRow.getValue());
        }

    }

    /**
     * Sets the row's source field to the source field that has the same key as the target field,
     * when every check passes. A failed check returns without changing the row.
     */
    private void autoMatch(MainEntityType srcMainType, HashSet<String> srcLinkEntitys, MainEntityType tgtMainType, HashSet<String> tgtLinkEntitys, int rowIndex, String targetFieldKey) {
        DynamicProperty sourceField;
        String sourceFieldName;
        DynamicProperty targetField = (DynamicProperty)tgtMainType.findProperty(targetFieldKey);
        if (targetField == null) {
            return;
        }

        // The target field's parent entity must be one of the target link entities, and the field
        // must support automatic batch matching.
        if (!tgtLinkEntitys.contains(targetField.getParent().getName())) {
            return;
        }

        if (!EntityParseHelper.isSupportAutoBatch(tgtMainType, targetField)) {
            return;
        }

        // Matching is by identical key only, and the source field's parent must be one of the
        // source link entities.
        sourceField = (DynamicProperty)srcMainType.findProperty(targetFieldKey);
        if (sourceField != null && srcLinkEntitys.contains(sourceField.getParent().getName())) {
            // The source field must be an instance of the target field's class: a target of class
            // X accepts a source of X or of a subclass of X, but not the reverse. The source field
            // must also have a non-blank alias.
            if (!targetField.getClass().isInstance(sourceField)) {
                return;
            }

            if (!StringUtils.isNotBlank(sourceField.getAlias())) {
                return;
            }

            sourceFieldName = EntityParseHelper.buildPropFullCaption(sourceField);
            this.getModel().setValue("fsourcefield", sourceField.getName(), rowIndex);
            this.getModel().setValue("fsourcefieldname", sourceFieldName, rowIndex);
        }

    }

    /**
     * Blanks the source key and caption of one field mapping row; the convert type and formula
     * cells are not touched.
     */
    public void clearSourceField(int row) {
        this.getModel().setValue("fsourcefield", "", row);
        this.getModel().setValue("fsourcefieldname", "", row);
    }

    /**
     * Static, so it runs without a helper instance. Writes a localized help text into each of
     * eight help fields and sets a localized notice on the lblisv label.
     */
    public static void setHelpText(IFormView view) {
        IDataModel model = view.getModel();
        StringBuilder baseTip = new StringBuilder();
        baseTip.append(ResManager.loadKDString("基本信息：两个单据之间可以配置多个规则，按启动条件自动选择；实际运行时，只会选择勾选了启用选项的规则；两个单据之间，只能选择一个默认规则；", "ConvertRuleEdit_18", "bos-botp-formplugin", new Object[0]));
        StringBuilder linkEntityTip = new StringBuilder();
        linkEntityTip.append(ResManager.loadKDString("关联主实体：系统只会记录源单到目标单，两个关联主实体之间的关联关系。数据反写、追查，都需要依赖于关联关系；如果关联主实体配置错误，可能导致反写、追查不正确，请合理设置。", "ConvertRuleEdit_22", "bos-botp-formplugin", new Object[0]));
        StringBuilder billTypeMapTip = new StringBuilder();
        billTypeMapTip.append(ResManager.loadKDString("单据类型映射：配置源单与目标单，单据类型之间的转换关系；", "ConvertRuleEdit_26", "bos-botp-formplugin", new Object[0]));
        StringBuilder fieldMapTip = new StringBuilder();
        fieldMapTip.append(ResManager.loadKDString("字段映射关系：取值：配置以何种方式到源单取数，直接取源单字段值、取计算公式值、按条件取计算公式值；合并：源单多行合并生成一行目标单行时，字段值汇总模式；过滤：选单时，是否按此字段值过滤源单数据行；追加时过滤：再次选单时，是否按此字段过滤，从而确保多次选单，数据范围一致；取值常量支持类型：基础资料、下拉列表；", "ConvertRuleEdit_28", "bos-botp-formplugin", new Object[0]));
        StringBuilder groupByTip = new StringBuilder();
        groupByTip.append(ResManager.loadKDString("分单合并：按分单选项，把源单拆分成不同的目标单；按单据体行合并选项，把源单单据体行合并为目标单单据体行；按子单据体行合并选项，把源单子单据体行合并为目标单子单据体行；", "ConvertRuleEdit_34", "bos-botp-formplugin", new Object[0]));
        StringBuilder filterTip = new StringBuilder();
        filterTip.append(ResManager.loadKDString("条件：下推时，只会把符合条件的源单数据行，下推为目标单；不符合条件的源单行，会自动排除；选单时，在源单数据列表中，只会列出符合条件的数据行", "ConvertRuleEdit_37", "bos-botp-formplugin", new Object[0]));
        StringBuilder plugTip = new StringBuilder();
        plugTip.append(ResManager.loadKDString("插件：可以开发单据转换插件，控制单据下推过程；开发的插件，需要在此注册，才会在运行时被启用；", "ConvertRuleEdit_40", "bos-botp-formplugin", new Object[0]));
        StringBuilder updateDataTip = new StringBuilder();
        updateDataTip.append(ResManager.loadKDString("业务规则：配置服务，对携带完毕的目标单数据进一步处理；", "ConvertRuleEdit_43", "bos-botp-formplugin", new Object[0]));
        // Each builder holds exactly one loaded resource string and is turned back into a string
        // only here.
        model.setValue("fhelp_base", baseTip.toString());
        model.setValue("fhelp_link", linkEntityTip.toString());
        model.setValue("fhelp_billtypemap", billTypeMapTip.toString());
        model.setValue("fhelp_fieldmap", fieldMapTip.toString());
        model.setValue("fhelp_groupby", groupByTip.toString());
        model.setValue("fhelp_filter", filterTip.toString());
        model.setValue("fhelp_bizrule", updateDataTip.toString());
        model.setValue("fhelp_plug", plugTip.toString());
        Label lblIsv = (Label)view.getControl("lblisv");
        lblIsv.setText(ResManager.loadKDString("本规则由其他开发商发布，请勿直接改动；可以扩展一个新分支后修改", "ConvertRuleEdit_45", "bos-botp-formplugin", new Object[0]));
    }

}
