/*
 * View contract for list pages that names the entry key and the number, name and edit-flag
 * columns. The parent tab key and global container default to empty strings.
 */
package kd.bos.designer.botp.extcontrol.model;

public interface WBViewExtControlModel extends ViewExtControlModel {

    @Override
    default String getTabKeyInParentView() {
        return "";
    }

    default String getGlobalContainer() {
        return "";
    }

    /**
     * 当前页的分录标识,比如主组织-fac_sc_mainorg
     * @return
     */
    String getEntryKey();

    /**
     * 当前列表的组织列
     * @return
     */
    String getTableColumn4Number();

    /**
     * 当前列表的组织名称列
     * @return
     */
    String getTableColumn4Name();


    /**
     * 当前列表的组织可否编辑列
     * @return
     */
    String getTableColumn4EnableEdit();
}
