// Stand-in for the host platform's class: builds the download and preview urls of the stand-in
// file server for an attachment path.
package kd.bos.url;

public class UrlService {
    private static final String FILE_SERVER = System.getProperty("kd.fileserver", "http://localhost:8100/fileserver");

    private UrlService() {
    }

    public static String getAttachmentFullUrl(String path) {
        return FILE_SERVER + "/download.do?path=" + path;
    }

    public static String getAttachmentPreviewUrl(String path) {
        return FILE_SERVER + "/preview.do?path=" + path;
    }
}
