/*
 * Applies and reverses the page locks that buildLockModels builds, and finds lock models that need
 * a prompt. Each default method builds the models again on every call. Lock and unlock therefore
 * act on the same fields and rows only while the configuration stays the same between the two
 * calls. Type 0 models disable header fields, and type 1 models lock rows of the entry grid that
 * the model names.
 */
package kd.bos.designer.botp.extcontrol.model;

import java.util.List;
import java.util.Optional;

import kd.bos.designer.botp.extcontrol.common.PageLockModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * @description: 页面锁定
 */
public interface LockExtControlModel extends IExtControlModel {

    /**
     * 构建页面锁定
     *
     * @param parentFormView
     * @return
     */
    List<PageLockModel> buildLockModels(IFormView parentFormView);

    /**
     * 处理页面锁定，主要就是锁字段
     *
     * @param parentFormView
     */
    default void extendLock(IFormView parentFormView) {
        List<PageLockModel> pageLocks = this.buildLockModels(parentFormView);
        for (PageLockModel pageLock : pageLocks) {
            // A type 0 model with no fields is skipped, as is a type 1 model with no rows or a
            // model of any other type.
            if (pageLock.getType() == 0 && pageLock.getLockFields() != null && pageLock.getLockFields().length > 0) {
                // 表头锁定
                parentFormView.setEnable(false, pageLock.getLockFields());
            } else if (pageLock.getType() == 1 && CollectionUtils.isNotEmpty(pageLock.getLockRows())) {
                // 表体锁定
                EntryGrid grid = parentFormView.getControl(pageLock.getEntryGridNumber());
                // The grid is looked up by the model's entry grid key, and the boxed row indexes
                // are unboxed for setRowLock.
                grid.setRowLock(true, ArrayUtils.toPrimitive(pageLock.getLockRowsArr()));
            }
        }
    }

    /**
     * 复原页面锁定
     *
     * @param parentFormView
     */
    default void extendUnlock(IFormView parentFormView) {
        // Uses the same selection as extendLock with the enable and lock flags reversed. It undoes
        // exactly the locks that the current configuration produces.
        List<PageLockModel> pageLocks = this.buildLockModels(parentFormView);
        for (PageLockModel pageLock : pageLocks) {
            if (pageLock.getType() == 0 && pageLock.getLockFields() != null && pageLock.getLockFields().length > 0) {
                // 去掉表头锁定
                parentFormView.setEnable(true, pageLock.getLockFields());
            } else if (pageLock.getType() == 1 && CollectionUtils.isNotEmpty(pageLock.getLockRows())) {
                // 去掉表体锁定
                EntryGrid grid = parentFormView.getControl(pageLock.getEntryGridNumber());
                grid.setRowLock(false, ArrayUtils.toPrimitive(pageLock.getLockRowsArr()));
            }
        }
    }

    /**
     * 返回-无关联关系的行数及提示
     *
     * @param parentFormView
     * @return
     */
    default Optional<PageLockModel> extendNoLink(IFormView parentFormView) {
        List<PageLockModel> pageLocks = this.buildLockModels(parentFormView);
        for (PageLockModel pageLock : pageLocks) {
            // Returns the first row-lock model that has both locked rows and no-link numbers.
            // Later matches are ignored.
            if (pageLock.getType() == 1
                    && CollectionUtils.isNotEmpty(pageLock.getLockRows())
                    && CollectionUtils.isNotEmpty(pageLock.getNoLinkNums())) {
                return Optional.of(pageLock);
            }
        }
        return Optional.empty();
    }


    /**
     * 按钮点击时候的提示
     *
     * @param parentFormView
     * @return
     */
    default Optional<PageLockModel> extendButtonTip(IFormView parentFormView) {
        List<PageLockModel> pageLocks = this.buildLockModels(parentFormView);
        for (PageLockModel pageLock : pageLocks) {
            // Works like extendNoLink but requires a non-empty button map for the locked rows.
            if (pageLock.getType() == 1
                    && CollectionUtils.isNotEmpty(pageLock.getLockRows())
                    && MapUtils.isNotEmpty(pageLock.getButtonForLockRows())) {
                return Optional.of(pageLock);
            }
        }
        return Optional.empty();
    }
}
