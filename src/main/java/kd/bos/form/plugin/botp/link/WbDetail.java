/*
 * Fills header fields with a single write-back snapshot when the form's data is created. The
 * snapshot arrives as a JSON string in the writeBackSnap show parameter and is parsed into
 * QueryWriteBackSnapPo. Each of its values is copied into the field with the matching key,
 * alongside the separate sourcebillno parameter. No refresh path exists, so the fields reflect the
 * parameters as they were when the form opened.
 */
package kd.bos.form.plugin.botp.link;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;

import kd.bos.entity.botp.linkquery.QueryWriteBackSnapPo;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * @Describe 回写规则快照详情
 */
public class WbDetail extends AbstractListPlugin {
    private static final String BOS_BOTP_FORMPLUGIN = "bos-botp-formplugin";

    /**
     * 回写快照数据
     */
    private static final String KEY_WRITEBACKSNAP = "writeBackSnap";

    /**
     * 来源单号
     */
    private static final String KEY_SOURCEBILLNO = "sourcebillno";

    /**
     * 规则ID
     */
    private static final String KEY_FRULEID = "fruleid";
    /**
     * 单据主版本号
     */
    private static final String KEY_FORIVERSION = "foriversion";

    /**
     * 单据辅助版本
     */
    private static final String KEY_FEXTVERSION = "fextversion";

    /**
     * 源单内码
     */
    private static final String KEY_FID = "fid";

    /**
     * 源单分录ID
     */
    private static final String KEY_FENTRYID = "fentryid";

    /**
     * 源单分录序号
     */
    private static final String KEY_FSEQ = "fseq";

    /**
     * 来源规则版本
     */
    private static final String KEY_FRULEVERID = "fruleverid";

    /**
     * 来源转换规则实体标识
     */
    private static final String KEY_FRULEITEMID = "fruleitemid";

    /**
     * 回写操作
     */
    private static final String KEY_FOPERATE = "foperate";

    /**
     * 来源实体标识
     */
    private static final String KEY_FSTABLEID = "fstableid";

    /**
     * 来源单据分录内码
     */
    private static final String KEY_FSID = "fsid";

    /**
     * 来源单内码
     */
    private static final String KEY_FSBILLID = "fsbillid";

    /**
     * 回写值
     */
    private static final String KEY_FWRITEVALUE = "fwritevalue";

    /**
     * 快照数据
     */
    private static final String KEY_DATA = "data";


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String data = (String) this.getView().getFormShowParameter().getCustomParam(KEY_WRITEBACKSNAP);
        String sourcebillno = (String) this.getView().getFormShowParameter().getCustomParam(KEY_SOURCEBILLNO);
        QueryWriteBackSnapPo writeBackSnap = JSON.parseObject(data, QueryWriteBackSnapPo.class);
        getModel().setValue(KEY_SOURCEBILLNO, sourcebillno);
        getModel().setValue(KEY_FRULEID, writeBackSnap.getFruleid());
        getModel().setValue(KEY_FORIVERSION, writeBackSnap.getForiversion());
        getModel().setValue(KEY_FEXTVERSION, writeBackSnap.getFextversion());
        getModel().setValue(KEY_FID, writeBackSnap.getFid());
        getModel().setValue(KEY_FENTRYID, writeBackSnap.getFentryid());
        getModel().setValue(KEY_FSEQ, writeBackSnap.getFseq());
        getModel().setValue(KEY_FRULEVERID, writeBackSnap.getFruleverid());
        getModel().setValue(KEY_FRULEITEMID, writeBackSnap.getFruleitemid());
        getModel().setValue(KEY_FOPERATE, writeBackSnap.getFoperate());
        getModel().setValue(KEY_FSTABLEID, writeBackSnap.getFstableid());
        getModel().setValue(KEY_FSID, writeBackSnap.getFsid());
        getModel().setValue(KEY_FSBILLID, writeBackSnap.getFsbillid());
        getModel().setValue(KEY_FWRITEVALUE, writeBackSnap.getFwritevalue());
        getModel().setValue(KEY_DATA, writeBackSnap.getFdata());
    }
}
