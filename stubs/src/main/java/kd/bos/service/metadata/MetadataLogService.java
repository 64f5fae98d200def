// Stand-in for the host platform's interface: the design history of metadata (an entry per
// design change of a piece of metadata, with its XML).
package kd.bos.service.metadata;

import java.util.List;

public interface MetadataLogService {
    /** Of the given metadata ids, those that have history entries. */
    List<String> queryMetaIds(List<String> metaIds);

    void addBotpMetaLog(String metaId, String metaNumber, String xml, int metaLogType, long logId, String bizappId,
            String remark);
}
