/*
 * Applies and enforces factory-rule locks on the write-back rule designer page. enableLockability
 * follows the same ISV rule as the conversion-rule lock domain: false when isKindeeIsv() holds,
 * true with no user ISV, and otherwise true only if the user ISV equals the rule's. lockControls
 * asks each write-back lock model from ExtControlModelFactory to lock the page, and
 * stopAndTipsButton cancels toolbar clicks on locked selected rows. stopAndTipsButtonForExtBtn
 * instead checks the bill-toolbar button keys enabled in the base-info global-condition element of
 * the supplied list.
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
import kd.bos.designer.botp.extcontrol.model.LockExtControlModel;
import kd.bos.designer.botp.extcontrol.model.factory.ExtControlModelFactory;
import kd.bos.entity.botp.extcontrol.ExtControlElement;
import kd.bos.entity.botp.extcontrol.ExtControlParam;
import kd.bos.entity.botp.extcontrol.enums.ExtControlModelEnum;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.metadata.botp.common.RuleIsvHelper;

/**
 * <p>反写规则锁定操作
 *
 */
public class WBExtControlLockDomain extends WBExtControlDomain {
    
    /**
     * Write-back lock models; each one may supply page locks for locking and for button checks.
     */
    private List<LockExtControlModel> extControlModelListenter;
    /**
     * Queried on every lockability check to get the current rule ISV.
     */
    private Supplier<String> getRuleIsvFunc;
    
    public WBExtControlLockDomain(Supplier<String> getRuleIsvFunc) {
        this.getRuleIsvFunc = getRuleIsvFunc;
        this.extControlModelListenter = ExtControlModelFactory.getWBLockModelListener();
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
        
       	// Example: user ISV "a" with rule ISV "a" locks; any other rule ISV, including null, does
       	// not.
       	return userIsv.equals(getRuleIsvFunc.get());
        
    }


    /**
     * 锁定控件
     *
     * @param parentView
     */
    public void lockControls(IFormView parentView) {

        if(!enableLockability()) {
            return;
        }

        // Each model locks its own part of the page; unlike the conversion-rule domain, there is
        // no build-rule field step and no matching unlock here.
        for (LockExtControlModel model : extControlModelListenter) {
            model.extendLock(parentView);
        }
    }

    /**
     * 点击按钮时，提示出厂规则禁止操作
     *
     * @param evt
     * @param parentView
     * @return false:当前不禁止出厂规则，true：禁止出厂规则
     */
    public boolean stopAndTipsButton(BeforeItemClickEvent evt, IFormView parentView) {
        if (!enableLockability()) {
            return false;
        }

        // Models whose extendButtonTip returns an empty Optional are left out.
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
            // The entry key of the page lock must name an EntryGrid, because the control is cast
            // directly.
            EntryGrid entryGrid = (EntryGrid) parentView.getControl(pageLock.getEntryGridNumber());
            int[] selectRows = entryGrid.getSelectRows();
            // With no selected row this returns false immediately and skips any remaining page
            // locks.
            if (selectRows == null || selectRows.length == 0) {
                return false;
            }
            // Only the first selected row counts; a selection of [1,4] with locked rows {4}
            // passes.
            int currentRow = selectRows[0];
            if (buttonForLockRows.get(itemKey).contains(currentRow)) {
                evt.setCancel(true);
                parentView.showTipNotification(ResManager.loadKDString("已控制出厂规则禁止操作。", "ExtControlLockDomain_0", "bos-botp-formplugin"));
                return true;
            }
        }
        return false;
    }

    /**
     * 协同反写 处理单据条中控制的按钮
     * @param evt
     * @param parentView
     * @return
     */
    public boolean stopAndTipsButtonForExtBtn(BeforeItemClickEvent evt, IFormView parentView,List<ExtControlElement> elements) {
        // This check ignores the ISV comparison: every context where isKindeeIsv() is false is
        // checked.
        if (RuleIsvHelper.isKindeeIsv()) {
            return false;
        }

        // Only the first base-info write-back global-condition element is used; further matching
        // elements are ignored.
        Optional<ExtControlElement> extControlElement = elements.stream()
                .filter(element -> element.getModelType() == ExtControlModelEnum.BASE_INFO_WB.getType())
                .filter(element -> element.getType() == ExtControlElement.TypeEnum.GLOBAL_CONDITION.getType())
                .findFirst();
        if (!extControlElement.isPresent()) {
            return false;
        }

        // Only params flagged as enabled add their key, so buttons of disabled params stay usable.
        Set<String> keys = new HashSet<>();
        for (ExtControlParam.Param param : extControlElement.get().getExtControlParam().getParams()) {
            if (param.isEnable()) {
                keys.add(param.getKey());
            }
        }
        String itemKey = evt.getItemKey();
        // Example: enabled keys {x,y} with item key y cancel the click and show the tip; item key
        // z passes.
        if (keys.contains(itemKey)) {
            evt.setCancel(true);
            parentView.showTipNotification(ResManager.loadKDString("已控制出厂规则禁止操作。", "ExtControlLockDomain_0", "bos-botp-formplugin"));
            return true;
        }
        return false;
    }

}
