/*
 * Loads attachment-panel attachments from source bills for each target panel and converts them
 * between three key layouts: AttachmentItemInfo objects, bound-attachment maps and temporary-cache
 * maps. loadAttachInfoMap drives the loading: it calls the attachment service, tags each map as a
 * pushed temporary attachment with a generated uid and the target panel key, and reduces URLs to
 * decoded paths. It then converts and deduplicates the results. Deduplication keeps one attachment
 * per name-and-path pair, and renaming then numbers repeated file names. The static logger is the
 * only shared state.
 */
package kd.bos.entity.botp.helper;

import com.alibaba.fastjson.JSON;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.AttachmentItemInfo;
import kd.bos.entity.botp.runtime.AttachmentPanelMap;
import kd.bos.form.control.UrlUtil;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.AttachmentType;
import kd.bos.mservice.attachment.FieldType;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.url.UrlService;

import org.apache.log4j.Logger;

/**
 * 附件面板数据转换辅助助手
 */
public class AttachmentPanelConvertHelper {
    private static Logger log = Logger.getLogger(AttachmentPanelConvertHelper.class);

    /**
     * 加载附件面板信息，从源单加载
     *
     * @param sourceEntityType
     * @param attachmentPanelMaps
     * @param sourceBillIds
     * @param pushedTargetBillSourceIds
     * @return
     */
    public static Map<String, List<AttachmentItemInfo>> loadAttachInfoMap(MainEntityType sourceEntityType,
                                                                          Map<String, AttachmentPanelMap> attachmentPanelMaps,
                                                                          List<Object> sourceBillIds,
                                                                          List<Object> pushedTargetBillSourceIds) {
        // Sized to the number of panel mappings; returned empty, with no mapping visited, when
        // there are no source ids.
        Map<String, List<AttachmentItemInfo>> attachmentInfos = new HashMap<>(attachmentPanelMaps.size());
        if (sourceBillIds.isEmpty()) {
            return attachmentInfos;
        }
        for (Map.Entry<String, AttachmentPanelMap> entry : attachmentPanelMaps.entrySet()) {
            String targetAttachmentPanelKey = entry.getKey();
            AttachmentPanelMap attachmentPanelMap = entry.getValue();
            // In merge mode, sources whose attachments were already pushed are skipped; for
            // example, sources [1,2,3] with pushed [2] load from [1,3]. Without merge the full
            // list is passed on, and loadAttachmentInfos then uses only its first id.
            if (attachmentPanelMap.isMergeAttachments()) {
                List<Object> sourceIdsNotPush = new ArrayList<>(sourceBillIds);
                //合并方式要处理一下重复附件，移除已经下推过附件的源单，只加载没有下推过附件的源单
                if (pushedTargetBillSourceIds != null)
                    sourceIdsNotPush.removeAll(pushedTargetBillSourceIds);
                attachmentInfos.put(targetAttachmentPanelKey, loadAttachmentInfos(sourceEntityType, sourceIdsNotPush, attachmentPanelMap));
            } else {
                attachmentInfos.put(targetAttachmentPanelKey, loadAttachmentInfos(sourceEntityType, sourceBillIds, attachmentPanelMap));
            }
        }
        return attachmentInfos;
    }

    /**
     * 根据是否合并附件，加载附件面板信息，从源单加载
     *
     * @param sourceEntityType
     * @param sourceBillIds
     * @param attachmentPanelMap
     * @return
     */
    private static List<AttachmentItemInfo> loadAttachmentInfos(MainEntityType sourceEntityType, List<Object> sourceBillIds, AttachmentPanelMap attachmentPanelMap) {
        // Without merge only the first source id is queried; with merge the whole list is sent,
        // and that list may be empty after pushed ids were removed.
        Object[] sourceBillIdArray = (attachmentPanelMap.isMergeAttachments() ? sourceBillIds.toArray() : new Object[]{sourceBillIds.get(0)});
        Map<String, List<Map<String, Object>>> sourceAttachments = AttachmentServiceHelper.getAttachments(sourceEntityType.getName(),
                sourceBillIdArray, attachmentPanelMap.getSourceAttachmentPanelKey(), true);
        List<AttachmentItemInfo> mergedAttachments = new ArrayList<>(sourceAttachments.size());
        for (List<Map<String, Object>> attachments : sourceAttachments.values()) {
            // The counter restarts at zero for each list the service returns and is only appended
            // after the random UUID in the uid.
            int i  =0;
            for(Map<String,Object> att : attachments) {
                // Marks the attachment as pushed; convertSaveTempAttachmentInfoList later keeps
                // only items whose flag is true or null.
                att.put("tempBotpAttachment", true);
                //加载到的附件信息没有uid，这里解析不了附件信息，先给一个随机生成的uid
                att.put("uid", "rc-botp-"+UUID.randomUUID()+i);
                att.put("attKey", attachmentPanelMap.getTargetAttachmentPanelKey());
                //移除最后修改时间，且转换附件字段的URL为文件远程路径
                decodeAndReplaceUrlWithPath(att,"url");
                decodeAndReplaceUrlWithPath(att,"previewurl");
                att.remove("lastModified");
                att.remove("uploadTime");
                i++;
            }
            // Maps are first rekeyed to the info layout (name to fileName, url to downloadUrl, and
            // so on) and then turned into AttachmentItemInfo objects.
            mergedAttachments.addAll(convertAttachmentInfoMapsToAttachmentInfos(convertBindAttachmentsToAttachmentInfoMaps(attachments)));
        }
        log.info(String.format("根据源单id查询到%d个附件，源单：%s", mergedAttachments.size(), sourceBillIds));
        // Runs over the attachments of all source bills together, so the same file attached to two
        // merged sources is kept once.
        distinctTempAttachments(mergedAttachments);
        return mergedAttachments;
    }

    /**
     * Deduplicates by file name plus download path, then renames the remaining entries whose names
     * repeat.
     */
    private static void distinctTempAttachments(List<AttachmentItemInfo> attachs) {
        //去重，根据附件路径；
        distinctAttachments(attachs,AttachmentInfo::getDownloadUrl,AttachmentInfo::getFileName,AttachmentItemInfo::getUid);
        Map<String,Integer> nameCountMap = new HashMap<>();
        for(AttachmentItemInfo att :attachs){
            renameAttachName(nameCountMap,att,AttachmentInfo::getFileName,AttachmentInfo::setFileName);
        }
    }

    private static <T>void distinctAttachments(List<T> attachs,Function<T,String> getUrl,Function<T,String> getName,Function<T,String> getUid) {
        //去重，根据附件名称和路径；
        List<T> computeAttachs = attachs.stream()
                //去除路径为空的附件，这种数据应该是脏数据，不处理
                .filter(att -> StringUtils.isNotBlank(getUrl.apply(att)))
                .collect(Collectors.collectingAndThen(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(att -> getName.apply(att)+";"+getUrl.apply(att)))), ArrayList::new));
        // Preserves list order; membership is tested with the element's equals rather than with
        // the set's name-and-path key.
        attachs.removeIf(att -> !computeAttachs.contains(att));
    }

    /**
     * Counts occurrences of each name in the shared map; the first holder keeps its name, and
     * later ones get the count inserted before the extension.
     */
    private static <T>void renameAttachName(Map<String, Integer> nameCountMap,T att, Function<T,String> getName, BiConsumer<T,String> setName) {
        String name = getName.apply(att);
        Integer nameCount = nameCountMap.get(name);
        nameCount = nameCount == null ? 1 : (nameCount+1);
        nameCountMap.put(name,nameCount);
        if(nameCount>1){
            int dotIndex = name.lastIndexOf('.');
            // Without a dot, the whole name is the base and the suffix is empty.
            String realName = dotIndex < 0 ? name : name.substring(0, dotIndex);
            //重命名格式：文件名从左往右截取到相同次数数字 加上（序号） + 从原文件名截取数字出现次数后面的字符串
            // 比如：订单.jpg订单.jpg订单（2）.jpg
            String newName = String.format("%s（%s）%s", realName,nameCount, name.substring(realName.length()));
            // If the generated name is already taken, for example because a file really named
            // "订单（2）.jpg" came first, the count for the original name rises until a free name such
            // as "订单（3）.jpg" is found.
            while (nameCountMap.containsKey(newName)){
                nameCountMap.put(name,++nameCount);
                newName = String.format("%s（%s）%s", realName,nameCount, name.substring(realName.length()));
            }
            setName.accept(att,newName);
            // Registers the new name so that a later attachment carrying exactly that name is
            // renamed in turn.
            nameCountMap.put(newName,1);
        }
    }

    /**
     * Map-based variant for the draw screen; it works in place on the url, name and uid keys.
     */
    public static void distinctTempAttachmentsForDraw(List<Map<String, Object>> attachs) {
        //去重，根据附件路径；
        distinctAttachments(attachs, att -> (String) att.get("url"),att -> (String) att.get("name"),att -> (String) att.get("uid"));
        Map<String,Integer> nameCountMap = new HashMap<>();
        for(Map<String, Object> att :attachs){
            renameAttachName(nameCountMap,att,attach -> (String) attach.get("name"),(attach,name) -> attach.put("name",name));
        }
    }

    /**
     * Appends bind-format copies of tempAtts to bindAttachs, then deduplicates and renames the
     * combined list in place. Afterwards it trims tempAtts to the uids that survived and gives
     * them the possibly renamed names.
     */
    public static void distinctTempAttachmentsForDraw(List<Map<String, Object>> bindAttachs, List<Map<String, Object>> tempAtts) {
        //去重，根据附件路径；
        bindAttachs.addAll(convertAttachmentInfoMapToBindAttachmentList(tempAtts));
        distinctAttachments(bindAttachs, att -> {
            //按后端获取的路径去重,地址可能是带参数的，需要解析下
            String url = getDecodePath(att,"url");
            //这里可能是老数据附件地址全路径，这里与后端的去重取保持一致,按path去重即可
            if(url.contains("://")&&url.startsWith("/")){
                url= url.substring(1);
            }
            return url;
        },
                att -> (String) att.get("name"),att -> (String) att.get("uid"));
        Map<String,Integer> nameCountMap = new HashMap<>();
        for(Map<String, Object> att :bindAttachs){
            renameAttachName(nameCountMap,att,attach -> (String) attach.get("name"),(attach,name) -> attach.put("name",name));
        }
        //将附件副本到绑定附件获取的name取出来覆盖
        Map<String, String> bindUidNames = bindAttachs.stream().collect(Collectors.toMap(att -> (String) att.get("uid"), att -> (String) att.get("name"),(v1,v2)-> v1));
        // Temporary attachments dropped by deduplication are removed here as well, matched by uid.
        tempAtts.removeIf(att -> !bindUidNames.containsKey(att.get("uid")));
        for(Map<String, Object> att :tempAtts){
            String name = bindUidNames.get(att.get("uid"));
            // A blank name leaves the temporary attachment's own name in place.
            if(StringUtils.isNotBlank(name)) {
                att.put("name",name);
            }
        }
    }

    /**
     * Writes the key even when it was absent, so a missing url key ends up holding an empty
     * string.
     */
    private static void decodeAndReplaceUrlWithPath(Map<String, Object> att,String urlKey) {
        att.put(urlKey,getDecodePath(att,urlKey));
    }

    /**
     * Takes the path query parameter when the URL has one, decodes it as UTF-8, then trims leading
     * slashes; a missing key yields "".
     */
    private static String getDecodePath(Map<String, Object> att,String urlKey) {
        String url = (String) att.getOrDefault(urlKey,"");
        if(StringUtils.isNotBlank(url)) {
            //先取path参数，然后再解码
            String path = UrlUtil.getParam(url,"path");
            if(path!=null){
                url = path;
            }
        }
        try {
            if(StringUtils.isNotBlank(url)) {
                url = URLDecoder.decode(url, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            log.error("error decode url:" + url, e);
        }
        url = trimPath(url);
        return url;
    }


    /**
     * 转换附件信息
     * @param attachments
     * @return
     */
    public static List<AttachmentItemInfo> convertAttachmentInfoMapsToAttachmentInfos(List<Map<String, Object>> attachments) {
        List<AttachmentItemInfo> list = new ArrayList<>(attachments.size());
        for (Map<String, Object> item : attachments) {
            AttachmentItemInfo attachmentInfo = new AttachmentItemInfo();
            attachmentInfo.setUid((String) item.get("uid"));
            attachmentInfo.setTempBotpAttachment((Boolean) item.get("tempBotpAttachment"));
            attachmentInfo.setAttSourceType(AttachmentType.attachmentpanel);
            attachmentInfo.setAttKey((String)item.get("attKey"));
            attachmentInfo.setEntityNum((String)item.get("entityNum"));
            attachmentInfo.setBillPkId((String)item.get("billPkId"));
            // Parsing through toString accepts a number or a numeric string; any other text throws
            // NumberFormatException.
            attachmentInfo.setAttPkId(Long.valueOf(item.getOrDefault("attPkId",0L).toString()));
            attachmentInfo.setExt((String)item.get("ext"));
            attachmentInfo.setFileName((String)item.get("fileName"));
            attachmentInfo.setFileSize(Long.valueOf(item.getOrDefault("fileSize",0L).toString()));
            attachmentInfo.setDownloadUrl((String)item.get("downloadUrl"));
            attachmentInfo.setPreviewUrl((String)item.get("previewUrl"));
            attachmentInfo.setMark(item.get("mark")==null ?"" : (String)item.get("mark"));
            attachmentInfo.setFieldType(FieldType.AttachmentPanel);
            attachmentInfo.setFieldKey((String)item.get("attKey"));
            attachmentInfo.setCreateUserId(String.valueOf(item.get("createUserId")));
            attachmentInfo.setModifyTime((Date)item.get("modifyTime"));
            attachmentInfo.setBillno((String)item.get("billno"));
            attachmentInfo.setClient((String)item.get("client"));
            list.add(attachmentInfo);
        }
        return list;
    }

    /**
     * 将附件信息缓存转换为取数据用的格式
     * @param attachmentInfoMap
     * @return
     */
    public static List<Map<String, Object>> convertAttachmentInfoMapForTempCache(List<Map<String, Object>> attachmentInfoMap) {
        List<Map<String,Object>> itemMaps = new ArrayList<>(attachmentInfoMap.size());
        for(Map<String,Object> item:attachmentInfoMap){
            Map<String,Object> itemMap = new HashMap<>(item);
            itemMap.put("type",itemMap.remove("ext"));
            itemMap.put("name",itemMap.remove("fileName"));
            itemMap.put("size",itemMap.remove("fileSize"));
            itemMap.put("url",itemMap.remove("downloadUrl"));
            itemMap.put("previewurl",itemMap.remove("previewUrl"));
            itemMap.put("description",itemMap.remove("mark"));
            itemMap.put("createdate",itemMap.remove("createTime"));
            itemMap.put("status","success");
            itemMaps.add(itemMap);
        }
        return itemMaps;
    }


    /**
     * 将附件信息转换为绑定附件的格式
     * @param attachmentInfoMap
     * @return
     */
    public static List<Map<String, Object>> convertAttachmentInfoMapToBindAttachmentList(List<Map<String, Object>> attachmentInfoMap) {
        List<Map<String,Object>> itemMaps = new ArrayList<>(attachmentInfoMap.size());
        for(Map<String,Object> item:attachmentInfoMap){
            Map<String,Object> itemMap = new HashMap<>(item);
            String url = (String) itemMap.remove("url");
            if(StringUtils.isNotBlank(url)){
                itemMap.put("url",UrlService.getAttachmentFullUrl(encodeAttUrl(url)));
            }
            String previewurl = (String)itemMap.remove("previewurl");
            if(StringUtils.isNotBlank(previewurl)){
                itemMap.put("previewurl",UrlService.getAttachmentPreviewUrl(encodeAttUrl(previewurl)));
            }
            itemMaps.add(itemMap);
        }
        return itemMaps;
    }

    /**
     * If UTF-8 is reported unsupported, the raw url is logged and returned unchanged.
     */
    private static String encodeAttUrl(String url) {
        try {
            return URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            log.error("error encode url:" + url, e);
            return url;
        }
    }

    /**
     * 将绑定附件信息转换为附件信息
     * @param bindAttachmentInfoMap
     * @return
     */
    public static List<Map<String, Object>> convertBindAttachmentsToAttachmentInfoMaps(List<Map<String, Object>> bindAttachmentInfoMap) {
        List<Map<String,Object>> itemMaps = new ArrayList<>(bindAttachmentInfoMap.size());
        for(Map<String,Object> item:bindAttachmentInfoMap){
            Map<String,Object> itemMap = new HashMap<>(item);
            itemMap.put("ext",itemMap.remove("type"));
            itemMap.put("fileName",itemMap.remove("name"));
            itemMap.put("fileSize",itemMap.remove("size"));
            itemMap.put("downloadUrl",itemMap.remove("url"));
            itemMap.put("previewUrl",itemMap.remove("previewurl"));
            itemMap.put("mark",itemMap.remove("description"));
            itemMap.put("status","success");
            itemMaps.add(itemMap);
        }
        return itemMaps;
    }

    /**
     * 将窗口当前的附件面板临时保存对象，转换为临时缓存保存用的对象
     * @param attachmentInfo
     * @return
     */
    public static Map<String, Object> convertToSaveTempAttachments(Map<String, List<AttachmentItemInfo>> attachmentInfo) {
        Map<String, Object> realAttachmentMap = new HashMap<>(attachmentInfo.size());
        for (Map.Entry<String, List<AttachmentItemInfo>> entry : attachmentInfo.entrySet()) {
            realAttachmentMap.put(entry.getKey(), convertSaveTempAttachmentInfoList(entry.getValue()));
        }
        return realAttachmentMap;
    }

    /**
     * 将窗口当前要保存的附件面板信息，转换为要保存的临时附件信息
     * @param attachmentInfo
     * @return
     */
    public static List<Map<String, Object>> convertSaveTempAttachmentInfoList(List<AttachmentItemInfo> attachmentInfo) {
        List<Map<String, Object>> itemMaps = new ArrayList<>(attachmentInfo.size());
        // Counts every item, skipped ones included, so the logged position is the item's 1-based
        // place in the input.
        int attSeq = 0;
        for (AttachmentItemInfo item : attachmentInfo) {
            attSeq++;
            //排除掉非botp下推的附件，这些只存在于附件面板内部
            if(item==null|| !(item.getTempBotpAttachment()==null || item.getTempBotpAttachment())){
                continue;
            }

            //排除一些异常情况，如果附件没有url，则这条数据是异常数据，以绑定附件为准，链上不需要暂存了
            String url = item.getDownloadUrl();
            if(StringUtils.isBlank(url)){
                log.info("第"+attSeq+"个异常附件信息："+ JSON.toJSONString(item));
                continue;
            }
            // Uses the bind-format keys (type, name, size, url, previewurl, description) that
            // convertBindAttachmentsToAttachmentInfoMaps reads back.
            Map<String, Object> itemMap = new HashMap<>(32);
            itemMap.put("uid", item.getUid());
            itemMap.put("tempBotpAttachment", item.getTempBotpAttachment());
            itemMap.put("attSourceType", item.getAttSourceType());
            itemMap.put("attKey", item.getAttKey());
            itemMap.put("entityNum", item.getEntityNum());
            itemMap.put("billPkId", item.getBillPkId());
            itemMap.put("attPkId", item.getAttPkId());
            itemMap.put("type", item.getExt());
            itemMap.put("name", item.getFileName());
            itemMap.put("size", item.getFileSize());
            itemMap.put("url",url);
            itemMap.put("previewurl", item.getPreviewUrl());
            itemMap.put("description", item.getMark());
            itemMap.put("client", item.getClient());
            itemMap.put("status", "success");
            // Stored as text, so a null creator id becomes "null".
            itemMap.put("createUserId",String.valueOf(item.getCreateUserId()));
            itemMaps.add(itemMap);
        }
        return itemMaps;
    }


    /**
     * A path containing a dot loses only extra leading slashes down to one, so "//a/b.pdf" becomes
     * "/a/b.pdf". A path with no dot loses every leading slash, so "//a/b" becomes "a/b". Blank
     * input is returned as given.
     */
    public static String trimPath(String sourceStr) {
        if(StringUtils.isBlank(sourceStr)){
            return sourceStr;
        }
        if (sourceStr.contains(".")) {
            while (sourceStr.startsWith("//") ) {
                sourceStr = sourceStr.substring(1);
            }
            return sourceStr;
        }
        while (sourceStr.startsWith("/")) {
            sourceStr = sourceStr.substring(1);
        }
        return sourceStr;
    }

    /**
     * Keeps every bill key and converts its items one by one with AttachmentItemInfo.toMap,
     * preserving their order.
     */
    public static Map<String, List<Map<String, Object>>> convertBillAttachmentInfosToBillAttachmentInfoMaps(Map<String, List<AttachmentItemInfo>> billAttachmentInfos) {
        Map<String, List<Map<String, Object>>> billAttachmentInfoMaps = new HashMap<>(billAttachmentInfos.size());
        for(Map.Entry<String, List<AttachmentItemInfo>> entry : billAttachmentInfos.entrySet()) {
            List<Map<String, Object>> attachMaps = new ArrayList<>(entry.getValue().size());
            for(AttachmentItemInfo item : entry.getValue()) {
                attachMaps.add(item.toMap());
            }
            billAttachmentInfoMaps.put(entry.getKey(), attachMaps);
        }

        return billAttachmentInfoMaps;
    }

}
