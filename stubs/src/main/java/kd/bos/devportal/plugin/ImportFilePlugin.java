// Stand-in for the host platform's plugin of the rule import dialog (botp_importfile): the user
// uploads files into its attachment panel (attachmentpanel: each file's name and the temp-file url
// the upload gave it); OK gives back the urls, joined by ";".
package kd.bos.devportal.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ImportFilePlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        List<String> urls = new ArrayList<>();
        for (Map<String, Object> file : ((AttachmentPanel) getControl("attachmentpanel")).getAttachmentData()) {
            urls.add((String) file.get("url"));
        }
        if (urls.isEmpty()) {
            getView().showTipNotification("请上传需要引入的文件。");
            return;
        }
        getView().returnDataToParent(String.join(";", urls));
        getView().close();
    }
}
