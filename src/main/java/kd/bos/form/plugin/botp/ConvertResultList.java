package kd.bos.form.plugin.botp;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * Added to the list of the saved bills that the push result workbench opens (its toolbar item
 * tbcalllist). The workbench hands the list the bills' keys (linkQueryPkIds) and the caller type
 * botp_track; nothing in the module shows more that the list's plugin must do.
 */
public class ConvertResultList extends AbstractListPlugin {
}
