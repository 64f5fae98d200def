package kd.bos.form.plugin.botp;

import kd.bos.entity.botp.runtime.ConvertOpParameter;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The base of the push and draw dialogs' plugins (botp_convertop, botp_convertop_mobile): the
 * operation's parameter (custom parameter opparam) that the dialog parsed, which the third-party
 * handling (ConvertOpFormEditForThird) reads too.
 */
public abstract class ConvertOpFormEditAbstract extends AbstractFormPlugin {
    /**
     * ConvertOpFormEditForThird reads this without a null check, so it must be set before pushing.
     */
    protected ConvertOpParameter opParameter;
}
