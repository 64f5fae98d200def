/*
 * Decides whether factory conversion-rule controls on the designer page are locked for the current
 * developer context, and applies or lifts those locks through lock models supplied by
 * ExtControlModelFactory. enableLockability gates most operations: it is false when isKindeeIsv()
 * holds, true when no user ISV is set, and otherwise true only if the user ISV equals the rule ISV
 * from the supplied callback. Tree-node switching drives the cycle: beforeTreeNodeChange releases
 * locks and closes the edit panel, and afterTreeNodeChange applies them again. The click handlers
 * consult the same models to refuse hyperlink or toolbar actions on locked entry rows and show a
 * tip.
 */
package kd.bos.designer.botp.extcontrol.domain;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.botp.extcontrol.common.PageLockModel;
import kd.bos.designer.botp.extcontrol.model.BuildRuleLockExtControlModel;
import kd.bos.designer.botp.extcontrol.model.FieldMappingLockExtControlModel;
import kd.bos.designer.botp.extcontrol.model.LockExtControlModel;
import kd.bos.designer.botp.extcontrol.model.factory.ExtControlModelFactory;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.botp.common.RuleIsvHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * <p>出厂规则锁定操作
 *
 */
public class ExtControlLockDomain extends ExtControlDomain {
    
    /**
     * Lock models consulted for locking, unlocking, hyperlink and button checks; each contributes
     * the locks of its own page.
     */
    private List<LockExtControlModel> extControlModelListenter;

    /**
     * Used only by getLockRowsFromFieldMapping to gather locked source rows.
     */
    private List<FieldMappingLockExtControlModel> fieldMappingLockExtControlModels;

    /**
     * Supply the fields toggled by lockControlsForExtBtn, which runs whenever isKindeeIsv() is
     * false, even if enableLockability returns false.
     */
    private List<BuildRuleLockExtControlModel> buildRuleLockExtControlModels;

    /**
     * Built with the same ISV and root-node callbacks; used to close the edit panel before a tree
     * node change.
     */
    private ExtControlEditDomain extControlEditDomain;
    /**
     * Called on every lockability check, so the comparison uses whatever rule ISV the supplier
     * returns at that moment.
     */
    private Supplier<String> getRuleIsvFunc;
    
    public ExtControlLockDomain(Supplier<String> getRuleIsvFunc, Supplier<Boolean> isRootNodeFunc) {
        this.getRuleIsvFunc = getRuleIsvFunc;

        this.extControlEditDomain = new ExtControlEditDomain(getRuleIsvFunc, isRootNodeFunc);
        this.extControlModelListenter = ExtControlModelFactory.getLockModelListener();
        this.fieldMappingLockExtControlModels = ExtControlModelFactory.getFieldMappingModelListener();
        this.buildRuleLockExtControlModels = ExtControlModelFactory.getBuildRuleLockModelListener();
    }
    
    
    private boolean enableLockability() {
		// 金蝶的规则：无论创建者是谁，都不锁
		// ISV的规则：有可能创建者是金蝶，就不存在身份比较的问题，都锁;如果是ISV，就比较ISV是不是同一个，是才锁
        
    	if(RuleIsvHelper.isKindeeIsv()) {
    		return false;
    	}
		
    	String userIsv = RuleIsvHelper.getUserIsv();
        
        // ISV上下文环境则锁定联查  
    	if(userIsv == null) {
    		return true;
    	}
        
        // Example: user ISV "a" with rule ISV "a" locks; rule ISV "b" or null does not.
        return userIsv.equals(getRuleIsvFunc.get());
        
    }

    
    /**
     * 锁定控件
     * 
     * @param parentView
     */
    void lockControls(IFormView parentView) {
        // Runs before the lockability gate, so build-rule fields are disabled even when the user
        // ISV differs from the rule's.
        lockControlsForExtBtn(parentView, true);

		if(!enableLockability()) {
			return;
		}

        for (LockExtControlModel value : extControlModelListenter) {
            value.extendLock(parentView);
        }
    }

    /**
     * 按钮锁定控件 OR 解锁控件
     * @param parentView
     */
    private void lockControlsForExtBtn(IFormView parentView, boolean isLock) {
        // Skipped when isKindeeIsv() is true, matching the first case of enableLockability.
        if (!RuleIsvHelper.isKindeeIsv()) {
            for (BuildRuleLockExtControlModel buildRuleLockExtControlModel : buildRuleLockExtControlModels) {
                PageLockModel pageLocksForBuildRule = buildRuleLockExtControlModel.getPageLocksForBuildRule(parentView);
                // setEnable(!isLock, ...) disables the fields when isLock is true and enables the
                // same field keys again when it is false.
                parentView.setEnable(!isLock, pageLocksForBuildRule.getLockFields());
            }
        }
    }

    /**
     * 解锁控件
     *
     * @param parentView
     */
    void releaseControls(IFormView parentView) {
        // Re-enables the build-rule fields before the gate, mirroring the unconditional disable in
        // lockControls.
        lockControlsForExtBtn(parentView, false);

		if(!enableLockability()) {
			return;
		}

        for (LockExtControlModel value : extControlModelListenter) {
            value.extendUnlock(parentView);
        }
    }

    
    /**
     * 树节点切换前调用
     * @param plugin
     * @param buttonKey 按钮key
     */
    public void beforeTreeNodeChange(AbstractFormPlugin plugin, String buttonKey) {
    	// Only the five tree toolbar keys accepted by checkItemButton trigger the release; any
    	// other key leaves the locks as they are.
    	if (checkItemButton(buttonKey)) {
    	    beforeTreeNodeChange(plugin);
        }
    }
    
    /**
     * 树节点切换后调用
     * @param plugin
     * @param buttonKey 按钮key
     */
    public void afterTreeNodeChange(AbstractFormPlugin plugin, String buttonKey) {
    	if(checkItemButton(buttonKey)) {
    	    afterTreeNodeChange(plugin);
        }
    }

    /**
     * 检查树节点的按钮是否在范围内
     * @param buttonKey
     * @return
     */
    private boolean checkItemButton(String buttonKey){
        // The comparison ignores case, and a null key matches none of the keys, so it yields
        // false.
        return "btnnewrule".equalsIgnoreCase(buttonKey) ||
                "tbncopy".equalsIgnoreCase(buttonKey) ||
                "btnext".equalsIgnoreCase(buttonKey) ||
                "btninherit".equalsIgnoreCase(buttonKey) ||
                "btndelete".equalsIgnoreCase(buttonKey);
    }
    
    /**
     * 树节点切换前调用
     * @param plugin
     */
    public void beforeTreeNodeChange(AbstractFormPlugin plugin) {
        // Locks are lifted here and applied again by afterTreeNodeChange, so controls disabled for
        // one node do not stay disabled after switching.
        this.releaseControls(plugin.getView());
        this.extControlEditDomain.closeExtControlEdit(plugin);
    }

    /**
     * 树切换后调用
     * @param plugin
     */
    public void afterTreeNodeChange(AbstractFormPlugin plugin) {
        this.lockControls(plugin.getView());
    }

    /**
     * 关联查询时，提示出厂规则禁止操作
     * @param e
     * @param parentView
     * @return false:当前不禁止出厂规则，true：禁止出厂规则
     */
    public boolean stopAndTipsHyperLink(HyperLinkClickEvent e, IFormView parentView){
		if(!enableLockability()) {
			return false;
		}

        // Only models whose extendNoLink returns a non-empty Optional take part.
        List<PageLockModel> pageLockModels4NoLink = this.extControlModelListenter.stream()
                .map(lockModel-> lockModel.extendNoLink(parentView))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
        // Hyperlinks whose source is not an EntryGrid are never blocked.
        if (CollectionUtils.isNotEmpty(pageLockModels4NoLink) && e.getSource() instanceof EntryGrid) {
            EntryGrid grid = (EntryGrid)e.getSource();
            for (PageLockModel pageLock : pageLockModels4NoLink) {
                // All three must match: the grid entry key, a field listed as no-link, and the
                // clicked row; for example, row 2 with lock rows {0,2} on that grid and field is
                // blocked.
                if (pageLock.getEntryGridNumber().equals(grid.getEntryKey())
                        && pageLock.getNoLinkNums().contains(e.getFieldName()) && pageLock.getLockRows().contains(e.getRowIndex())) {
                    parentView.showTipNotification(ResManager.loadKDString("已控制出厂规则禁止操作。", "ExtControlLockDomain_0", "bos-botp-formplugin"));
                    // Returns at the first matching lock; the event is not cancelled here, so the
                    // caller acts on the true result.
                    return true;
                }
            }
        }
        return false;
    }

    public boolean stopAndTipsButton(BeforeItemClickEvent evt,IFormView parentView){
		if(!enableLockability()) {
			return false;
		}

        // Models that return no button tip contribute nothing.
        List<PageLockModel> pageLocks = this.extControlModelListenter.stream()
                .map(lockModel-> lockModel.extendButtonTip(parentView))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
        String itemKey = evt.getItemKey();
        for (PageLockModel pageLock : pageLocks) {
            //所有页面禁用按钮的集合，适用于不能操作、只能单行查看等交互操作
            Map<String, Set<Integer>> buttonForLockRows = pageLock.getButtonForLockRows();
            if (!buttonForLockRows.containsKey(itemKey)) {
                continue;
            }
            // The grid is looked up by the page lock's entry key and cast, so that key must name
            // an EntryGrid.
            EntryGrid entryGrid = (EntryGrid) parentView.getControl(pageLock.getEntryGridNumber());
            int[] selectRows = entryGrid.getSelectRows();
            // With no selection this returns false at once, and later page locks are not
            // consulted.
            if (selectRows == null || selectRows.length == 0) {
                return false;
            }
            // Only the first selected row is tested; for example, a selection of [3,5] with locked
            // rows {5} is not blocked.
            int currentRow = selectRows[0];
            if (buttonForLockRows.get(itemKey).contains(currentRow)) {
                // Cancelling the event stops the toolbar action, and the tip explains why.
                evt.setCancel(true);
                parentView.showTipNotification(ResManager.loadKDString("已控制出厂规则禁止操作。", "ExtControlLockDomain_0", "bos-botp-formplugin"));
                return true;
            }
        }
        return false;
    }

    /**
     * 从字段映射关系中获取来源单指定锁定的行,每一个涉及到的表单单据的锁定不一致，合起来以最广的范围为准
     *
     * @param parentView
     * @return
     */
    public Set<Integer> getLockRowsFromFieldMapping(IFormView parentView) {
        // Returned even when locking is disabled, so callers always get a set, possibly empty.
        Set<Integer> allLockRows = new HashSet<>();
        if (!enableLockability()) {
            return allLockRows;
        }
        for (FieldMappingLockExtControlModel fieldMappingLockExtControlModel : this.fieldMappingLockExtControlModels) {
            PageLockModel pageLocksFromField = fieldMappingLockExtControlModel.getPageLocksFromField(parentView);
            Set<Integer> lockRows = pageLocksFromField.getLockRows();
            // The result is the union across models: locks {1,2} and {2,4} give {1,2,4}.
            allLockRows.addAll(lockRows);
        }
        return allLockRows;
    }
    
}
