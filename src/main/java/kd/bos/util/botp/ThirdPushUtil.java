/*
 * Detects and reads the arguments for a third-party push and for a third-party lookup of
 * downstream bills. These arguments arrive as JSON strings, either in the variables of an
 * operation option or in the custom params of a form show parameter. The get methods return null
 * when the string is blank. The is methods only check whether the key is present.
 */
package kd.bos.util.botp;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.ThirdLookTrackerArgs;
import kd.bos.entity.botp.ThirdPushArgs;
import kd.bos.form.FormShowParameter;

/**
 * function：参数获取
 *
 */
public class ThirdPushUtil {

    /**
     * function：获取【第三方下推】参数
     * @return ThirdPushArgs，第三方下推参数
     */
    public static ThirdPushArgs getThirdPushArgs(OperateOption operateOption) {

        // The empty default sends a missing variable down the blank path, so the method returns
        // null.
        String arg = operateOption.getVariableValue("thirdPushArgs", "");
        if (StringUtils.isBlank(arg)){
            return null;
        }

        return SerializationUtils.fromJsonString(arg, ThirdPushArgs.class);
    }

    /**
     * function：获取【第三方下推】参数
     * @return ThirdPushArgs，第三方下推参数
     */
    public static ThirdPushArgs getThirdPushArgs(FormShowParameter formShowParameter) {
        // A value that is not a String throws ClassCastException.
        String thirdPushArgStr = (String) formShowParameter.getCustomParam("thirdPushArgs");
        if (StringUtils.isBlank(thirdPushArgStr)){
            return null;
        }
        return SerializationUtils.fromJsonString(thirdPushArgStr, ThirdPushArgs.class);
    }

    /**
     * function：是否第三方下推
     * @return boolean，true：第三方下推，false：非第三方下推
     */
    public static boolean isThirdPush(FormShowParameter formShowParameter) {
        // Checks for a null params map before the key lookup.
        if(formShowParameter.getCustomParams() == null){
            return false;
        }
        // The key's presence is enough. A blank value still gives true here, even though
        // getThirdPushArgs would return null for it.
        if (formShowParameter.getCustomParams().containsKey("thirdPushArgs")) {
            // 第三方下推操作
            return true;
        } else {
            // 非第三方下推操作
            return false;
        }
    }

    /**
     * function：获取【第三方查看下游单据】参数
     * @return ThirdLookTrackerArgs，第三方查看下游单据参数
     */
    public static ThirdLookTrackerArgs getThirdLookTrackArgs(OperateOption operateOption) {
        String arg = operateOption.getVariableValue("thirdLookTrackArgs", "");
        if (StringUtils.isBlank(arg) ){
            return null;
        }

        return SerializationUtils.fromJsonString(arg, ThirdLookTrackerArgs.class);
    }

    /**
     * function：是否第三方-查看下游单据
     * @return boolean，true：第三方-查看下游单据，false：非第三方-查看下游单据
     */
    public static boolean isThirdLookTrack(OperateOption operateOption) {
        // Checks for a null variables map before the key lookup.
        if(operateOption.getVariables() == null){
            return false;
        }
        // As with isThirdPush, a blank value under this key still counts as a third-party lookup,
        // even though getThirdLookTrackArgs would return null for it.
        if (operateOption.getVariables().containsKey("thirdLookTrackArgs")) {
            // 第三方查看下游单据操作
            return true;
        } else {
            // 非第三方-查看下游单据操作
            return false;
        }
    }
}
