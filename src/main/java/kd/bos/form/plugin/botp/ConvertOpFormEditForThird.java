/*
 * Handles third-party push conversions on the push form, where such a conversion is encoded as a
 * "source#target" value in the bill combo box. The static helpers write that key, test for it,
 * parse it and label duplicate targets. The instance methods read ThirdPushArgs from the wrapped
 * plugin's view show parameter and pick the entry matching the source/target pair. They then copy
 * that entry's rows, numbers and options into either org-lookup args or the final push args. The
 * constructor casts the given plugin, so it must be a ConvertOpFormEditAbstract or construction
 * throws ClassCastException.
 */
package kd.bos.form.plugin.botp;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.ConvertBill;
import kd.bos.entity.botp.ThirdPushArgs;
import kd.bos.entity.botp.runtime.ConvertOpRule;
import kd.bos.entity.botp.runtime.GetTargetOptionalOrgsArgs;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.util.CollectionUtils;
import kd.bos.util.botp.ThirdPushUtil;

/**
 * 下推界面中第三方下推相关的处理
 */
public class ConvertOpFormEditForThird {
    private static final String BOS_BOTP_FORMPLUGIN = "bos-botp-formplugin";
    /**
     * Gives the instance methods access to the form view and to opParameter, which holds the bill
     * list and operation info.
     */
    private ConvertOpFormEditAbstract convertOpFormEditAbstract;

    public ConvertOpFormEditForThird(IFormPlugin iFormPlugin) {
        convertOpFormEditAbstract = (ConvertOpFormEditAbstract) iFormPlugin;
    }

    /**
     * 设置第三方转化规则下拉框元素
     * @param bill
     * @param billItem
     */
    public static void setComboItemValue(ConvertBill bill, ComboItem billItem) {
        //如果下推单据不支持第三方下推则直接返回
        if (!bill.getThirdPush()) {
            return;
        }
        //拼接第三方下推的源单和目标单据
        StringBuilder valueBulider = new StringBuilder();
        valueBulider.append(bill.getSourceEntityNumber());
        valueBulider.append("#");
        valueBulider.append(bill.getEntityNumber());
        // For source "a" and target "b" the combo value becomes "a#b"; bills without third-party
        // push keep whatever value the item already had.
        billItem.setValue(valueBulider.toString());
    }

    /**
     * 获取第三方的描述，列表中有相同的目标单的，显示第三方的描述
     * @param convertBills
     * @param bill
     * @return
     */
    public static String getThirdCaption(List<ConvertBill> convertBills, ConvertBill bill) {
        String thirdCaption = "";
        //当前转换不为第三方下推的情况直接返回
        if (!bill.getThirdPush()) {
            return thirdCaption;
        }
        //获取转换规则列表中目标单相同的数量
        long count = convertBills.stream().filter(convertBill -> convertBill.getEntityNumber().equals(bill.getEntityNumber())).count();
        //目标单相同的数量大于1生成第三方描述
        if (count > 1) {
            thirdCaption = ResManager.loadKDString("（第三方）", "ConvertOpFormEditForThird_1", BOS_BOTP_FORMPLUGIN, new Object[0]);
        }
        return thirdCaption;
    }

    /**
     * 判断前端传递的#三方参数是否为当前的转换规则
     * @param fldValue
     * @param convertBill
     * @return
     */
    public static boolean isCurrConvertBill(String fldValue, ConvertBill convertBill) {
        String sourceEntityNumber = null;
        // Values without '#' always yield false; "a#b" matches only a third-party bill whose
        // source is "a" and target is "b".
        if (fldValue.contains("#")) {
            sourceEntityNumber = fldValue.split("#")[0];
            fldValue = fldValue.split("#")[1];
            if (convertBill.getThirdPush() && StringUtils.equals(sourceEntityNumber, convertBill.getSourceEntityNumber()) && StringUtils.equals(fldValue, convertBill.getEntityNumber())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 单据转换规则值带#的转换均为三方单转换
     * @param fldValue 转换规则值
     * @return
     */
    public static boolean isThirdConvertBill(String fldValue) {
        // A '#' anywhere in the value marks it as a third-party key, the format produced by
        // setComboItemValue.
        if (fldValue.contains("#")) {
            return true;
        }
        return false;
    }

    /**
     * For a third-party bill, fills the org-lookup args from the matching push entry, so the
     * target org choices come from the third party's source rows; otherwise args is left
     * unchanged.
     */
    public void setThirdPushOrgsArgs(GetTargetOptionalOrgsArgs args, ConvertBill currBill) {
        if (!currBill.getThirdPush()) {
            return;
        }
        ThirdPushArgs thirdPushArgs = ThirdPushUtil.getThirdPushArgs(convertOpFormEditAbstract.getView().getFormShowParameter());
        if (thirdPushArgs == null) {
            return;
        }
        // The entry is chosen by the bill's own source and target numbers, the same pair encoded
        // in its combo value.
        PushArgs pushArgs = ThirdPushArgs.getOneThirdPushArgs(thirdPushArgs.getPushArgsList(),
                currBill.getSourceEntityNumber(), currBill.getEntityNumber());
        //传入已选的单据行供插件获取源单的组织
        args.setSelectedRows(pushArgs.getSelectedRows());
        args.setSourceEntityNumber(pushArgs.getSourceEntityNumber());
        args.setTargetEntityNumber(pushArgs.getTargetEntityNumber());
    }

    /**
     * Does nothing unless targetEntityNumber is a "source#target" key; otherwise it replaces
     * fields of args with the matched third-party entry and then applies fixed push options.
     */
    public void overWriteArgsByThirdPushArgs(PushArgs args,
                                             String targetEntityNumber, String ruleId, String defOrgId) {
        if (!targetEntityNumber.contains("#")) {
            return;
        }
        // For "a#b", sourceEntityNumber becomes "a" and targetEntityNumber is rebound to "b" for
        // the rest of the method.
        String sourceEntityNumber = targetEntityNumber.split("#")[0];
        targetEntityNumber = targetEntityNumber.split("#")[1];
        //重点三：重置下推参数
        ThirdPushArgs thirdPushArgs = ThirdPushUtil.getThirdPushArgs(convertOpFormEditAbstract.getView().getFormShowParameter());
        // Returning here leaves args exactly as the caller built it.
        if (thirdPushArgs == null || CollectionUtils.isEmpty(thirdPushArgs.getPushArgsList())) {
            return;
        }

        //取出与当前源单、目标单匹配的第三方下推参数
        PushArgs pushArgs = ThirdPushArgs.getOneThirdPushArgs(thirdPushArgs.getPushArgsList(),
                sourceEntityNumber, targetEntityNumber);

        //下推参数赋值
        args.setSelectedRows(pushArgs.getSelectedRows());
        args.setSourceEntityNumber(pushArgs.getSourceEntityNumber());
        args.setTargetEntityNumber(pushArgs.getTargetEntityNumber());
        if (StringUtils.isNotBlank(pushArgs.getAppId())) {
            //若第三方传递了应用id，就已第三方的为准
            args.setAppId(pushArgs.getAppId());
        } else {
            //否则，就以源头的为准
            args.setAppId(convertOpFormEditAbstract.getView().getFormShowParameter().getCheckRightAppId());
        }
        args.setHasRight(pushArgs.isHasRight());
        //下推操作参数-是否数据互斥
        args.addCustomParam("botp_requiredatamutex", String.valueOf(true));
        //下推操作参数-是否自动保存
        args.setAutoSave(true);
        // Rule ids are taken from the first third-party bill whose source and target numbers match,
        // ignoring case. Only that bill's rules are added, and they are added to the list already
        // in args, not in place of it.
        for (ConvertBill bill : convertOpFormEditAbstract.opParameter.getBills()) {
            if (!bill.getThirdPush() || !StringUtils.equalsIgnoreCase(targetEntityNumber, bill.getEntityNumber())
                    || !StringUtils.equalsIgnoreCase(sourceEntityNumber, bill.getSourceEntityNumber())) {
                continue;
            }
            for (ConvertOpRule rule : bill.getRules()) {
                args.getRuleIds().add(rule.getRuleId());
            }
            break;
        }
        //下推规则ID，选择全部规则时不指定
        if (!"@all".equals(ruleId)) {
            args.setRuleId(ruleId);
        }
        //目标组织为空或为0时不设置目标组织
        if (!(StringUtils.isBlank(defOrgId) || StringUtils.equals("0", defOrgId))) {
            args.setDefOrgId(Long.valueOf(defOrgId));
        }
        //生成转换报告
        args.setBuildConvReport(true);
        args.setOpInfo(convertOpFormEditAbstract.opParameter.getOpInfo());
        //重点四：
        //第三方单据默认参数
        args.getCustomParams().putAll(pushArgs.getCustomParams());
    }

    /**
     * 获取去掉源单前缀后的目标单编号
     * @param targetEntityNumber
     * @return
     */
    public static String getRealTargetEntityNumber(String targetEntityNumber) {
        // "a#b" returns "b", while a plain "b" is returned unchanged.
        if (!targetEntityNumber.contains("#")) {
            return targetEntityNumber;
        }
        targetEntityNumber = targetEntityNumber.split("#")[1];
        return targetEntityNumber;
    }
}
