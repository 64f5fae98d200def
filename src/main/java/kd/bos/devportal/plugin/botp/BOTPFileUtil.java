/*
 * Moves BOTP rules of one type (convert "cr", write-back "wb" or balance-update "bur", fixed by
 * the constructor's ruleType) between the metadata store and files. For export, exportRulesFile
 * calls exportRuleFile for each rule; that writes the rule's deploy files under
 * exportPath/metadata through saveMetaXmlFile and adds a sha code file for cr and wb files.
 * exportRule then zips the folder, while chickInRule exports into an svn checkout and commits the
 * written files. For import, importRule deploys an unzipped folder directly, and uploadRule
 * streams a zip from the temp file cache, checking sha codes, referenced documents and base data
 * before deploying. Every path reports back by writing keys into the JSONObject it is given.
 */
package kd.bos.devportal.plugin.botp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.hosting.SVNUtil;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.CustomParam;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.DesignMeta;
import kd.bos.metadata.balance.DesignBalanceRuleMeta;
import kd.bos.metadata.balance.DesignBalanceRuleMetaL;
import kd.bos.metadata.botp.DesignConvertRuleMeta;
import kd.bos.metadata.botp.DesignWriteBackRuleMeta;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.query.QFilter;
import kd.bos.param.impl.ParameterReaderServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Holds per-instance state: ruleType for the whole object's life, plus the two entity types that
 * checkXmlElementIsExist writes and the filter checks later read while one convert rule is
 * validated.
 */
public class BOTPFileUtil {

    private static final Log logger = LogFactory.getLog(BOTPFileUtil.class);

    /**
     * Name of the sub-folder that holds rule files on export, the prefix every zip entry must have
     * on upload, and the anchor zipFile uses to cut paths down to entry names.
     */
    private static final String SUBPATH_METADATA = "metadata";

    /**
     * These three codes double as file suffixes: a file ending in "cr" is a convert rule, and its
     * multi-language companion ends in "crx".
     */
    public static final String Type_ConvertRule = "cr";
    public static final String Type_WriteBackRule = "wb";
    public static final String Type_BalanceUpdateRule = "bur";


    /**
     * exportRule, importRule and chickInRule treat the mere presence of this key in their result
     * object as failure; uploadRule reports under "ERROR" and "SUCCESS" instead.
     */
    private static final String KEY_ERROR = "error";
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-botp-formplugin";

    /**
     * Picks the file suffixes, the MetadataDao loader and the design meta class used by every
     * instance method.
     */
    private String ruleType;

    /**
     * Set by checkXmlElementIsExist from TargetEntityNumber; filter strings inside
     * ValByCondiionsString are checked against it.
     */
    private MainEntityType targetMainEntityType;

    /**
     * Set by checkXmlElementIsExist from SourceEntityNumber; FilterString elements are checked
     * against it.
     */
    private MainEntityType sourceMainEntityType;

    // 自定义参数：是否忽略引入时的兼容校验
    private static final String IGNORE_IMPORT_EXT_CHECK_PARAM_KEY = "ignoreImportExtCheckParamKey";

    /**
     * 构造函数
     *
     * @param ruleType 规则类型
     */
    public BOTPFileUtil(String ruleType) {
        super();
        this.ruleType = ruleType;
    }

    /**
     * 构造导出文件路径页面
     *
     * @return
     */
    public FormShowParameter buildExportShowParameter() {
        // Opens the export path form modally; the path picked there is what a caller passes on to
        // exportRule.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_exportpath");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        return showParameter;
    }

    /**
     * 导出规则
     *
     * @param exportPath  导出路径
     * @param ruleIds     导出规则id列表
     * @param exportResult 导出参数及需要返回的值
     * @return 导出文件路径
     */
    public String exportRule(String exportPath, String[] ruleIds, JSONObject exportResult) {
        // Collects written file paths; exportRule only needs the side effect of writing, so the
        // list is not read afterwards.
        List<String> exportFiles = new ArrayList<>();
        exportRulesFile(exportPath, ruleIds, exportFiles, exportResult);
        // Any write failure in exportRuleFile leaves KEY_ERROR set, and no zip is built in that
        // case.
        if (exportResult.get(KEY_ERROR) != null) {
            return "";
        }
        // 打包成zip，文件名是第一个规则id.zip
        zipFiles(ruleIds[0], exportPath);
        // 删除已压缩的文件
        AppUtils.deleteFiles(exportPath);
        exportResult.put("success", ResManager.loadKDString("引出成功。", "BOTPFileUtil_19", "bos-botp-formplugin"));// 引出成功。
        // The zip is named after the first rule id, so for ruleIds {"r1","r2"} and exportPath
        // "/tmp/e" the result is "/tmp/e/r1.zip"; an empty path string tells the caller no zip
        // exists.
        File zipFile = new File(DevportalUtil.checkFilePath(exportPath + File.separator + ruleIds[0] + ".zip"));
        if (zipFile.exists()) {
            return zipFile.getPath();
        }
        return "";
    }

    /**
     * 构造导入文件页面
     *
     * @return
     */
    public FormShowParameter buildImportShowParameter() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_importfile");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        return showParameter;
    }

    /**
     * 导入规则
     *
     * @param zipFileName   压缩文件名称
     * @param importResult 导入的参数及需要返回的值
     * @return
     */
    public boolean importRule(String zipFileName, JSONObject importResult) {
        // DevportalUtil.unZipSingleFile returns the folder it unpacked into and signals failure
        // through KEY_ERROR in importResult, which is checked before anything is deployed.
        String localPath = DevportalUtil.unZipSingleFile(zipFileName, importResult);
        if (importResult.get(KEY_ERROR) != null) {
            return false;
        }
        // For ruleType "wb" the accepted files are those ending in ".wb" (rule XML) and ".wbx"
        // (language text); all other files in the folder are skipped.
        String xmlFileSuffix = "." + ruleType;
        String langFileSuffix = "." + ruleType + "x"; // 多语言文件后缀，如crx、wbx

        // Only the metadata sub-folder of the unzipped tree is scanned, matching the layout that
        // saveMetaXmlFile writes on export.
        String MetadataFilePath = localPath + File.separator + SUBPATH_METADATA;
        String checkMetadataFilePath = DevportalUtil.checkFilePath(MetadataFilePath);
        File MetadataFile = new File(checkMetadataFilePath);
        String[] MetadataFileList = MetadataFile.list();
        // Files are deployed in the order File.list returns them, with no checks on sha codes or
        // base data, unlike uploadRule.
        for (int i = 0; i < MetadataFileList.length; i++) {
            String fileName = MetadataFileList[i];
            if (fileName.endsWith(xmlFileSuffix) || fileName.endsWith(langFileSuffix)) {
                String fullFileName = checkMetadataFilePath + File.separator + fileName;
                File file = new File(fullFileName);
                if (file.exists()) {
                    Path filePath = Paths.get(DevportalUtil.checkFilePath(fullFileName));
                    try (InputStream in = Files.newInputStream(filePath)) {
                        // 获取文件的字节
                        byte[] bytes = new byte[(int) file.length()];
                        int count = 0;
                        // The buffer is sized to the whole file, so one read normally returns all
                        // bytes, and the content is decoded as UTF-8 and deployed as one metadata
                        // document.
                        while ((count = in.read(bytes)) > 0) {
                            String content = new String(bytes, StandardCharsets.UTF_8);
                            MetadataDao.deployMetadata(content, null, null);
                        }
                    } catch (IOException e) {
                        importResult.put(KEY_ERROR, String.format(ResManager.loadKDString("%s格式文件引入出错",
                                "BOTPFileUtil_11", "bos-botp-formplugin"), ruleType));//%s格式文件引入出错
                    }
                }
            }
        }
        // 删除已解压的文件
        AppUtils.deleteFiles(localPath);
        importResult.put("success", ResManager.loadKDString("引入成功。", "BOTPFileUtil_10", "bos-botp-formplugin"));// 引入成功。
        return true;
    }

    /**
     * 上传zip
     *
     * @param fileUrl
     * @param importResult
     * @return
     */
    public boolean uploadRule(String fileUrl, JSONObject importResult) {
        // Same suffix rule as importRule: for "cr", names ending in ".cr" or ".crx" are imported
        // and other entries are read past.
        String xmlFileSuffix = "." + ruleType;
        String langFileSuffix = "." + ruleType + "x"; // 多语言文件后缀，如crx、wbx
        // The uploaded zip is taken from the common temp file cache rather than from disk; the URL
        // only carries the keys to find it.
        TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory()
                .getTempFileCache();
        TempFileCacheDownloadable.Content zipContent = null;
        TempFileCacheDownloadable.Content zipCodeContent = null;

        try {
            // Splits the URL query into a map, e.g. "...?configKey=k1&id=42" gives {configKey=k1,
            // id=42}, which are the two values needed to look the file up.
            String[] queryParams = new URL(fileUrl).getQuery().split("&");
            Map<String, String> downloadFileParams = new HashMap<>(queryParams.length);
            for (String queryParam : queryParams) {
                String[] p = queryParam.split("=");
                downloadFileParams.put(p[0], p[1]);
            }
            // The same cached file is fetched twice so that two separate input streams exist: one
            // is consumed by ShaUtil.getCode and the other by the ZipInputStream below.
            zipContent = downLoad.get(downloadFileParams.get("configKey"), downloadFileParams.get("id"));
            zipCodeContent = downLoad.get(downloadFileParams.get("configKey"), downloadFileParams.get("id"));
        } catch (MalformedURLException exp) {
            logger.error("import error：");
            logger.error(exp);
            importResult.put("ERROR", exp);

            return false;
        }
        // 5242880 bytes is 5 * 1024 * 1024, the size limit handed to ShaUtil.getCode and the size
        // of the per-entry buffer; a longer entry overruns the buffer and the resulting exception
        // is caught below and reported as an ERROR.
        int limitsiz = 5242880;
        Map<String, String> map = new HashMap<>(16);
        //1.1	把shacode文件包读取然后存入map，方便后续校验
        ShaUtil.getCode(zipCodeContent.getInputStream(), limitsiz, map);
        // Entries are handled one at a time as they stream, so entries deployed before a later
        // failure stay deployed.
        try (InputStream inStream = zipContent.getInputStream()){
            try (ZipInputStream zipIn = new ZipInputStream(inStream)){
                ZipEntry zipEntry = null; // 排除子目录
                // Directory entries are skipped; every file entry is checked, whatever its suffix.
                while ((zipEntry = zipIn.getNextEntry()) != null) {
                    if (!zipEntry.isDirectory()) {
                        String metaName = zipEntry.getName();
                        // Any file outside the metadata folder aborts the whole upload, for
                        // example "other/a.cr" stops the loop even if earlier entries were valid.
                        if (!metaName.startsWith(SUBPATH_METADATA)) {
                            importResult.put("ERROR", ResManager.loadKDString("引入的文件格式必须和引出文件格式保持一致。",
                                    "BOTPFileUtil_12", "bos-botp-formplugin"));//引入的文件格式必须和引出文件格式保持一致。
                            return false;
                        }
                        //获取文件并引入
                        int readLength = 0;
                        int len = 0;
                        // A fresh 5 MB buffer is allocated per entry, and len counts how many
                        // bytes of it this entry filled.
                        byte[] buf = new byte[limitsiz];

                        // Only entries with the rule's own suffixes are read; other entries such
                        // as sha code files are passed over by getNextEntry.
                        if (metaName.endsWith(xmlFileSuffix) || metaName.endsWith(langFileSuffix)) {
                            // ZipInputStream.read returns -1 at the end of the current entry, not
                            // the end of the archive, so this loop reads exactly one entry byte by
                            // byte.
                            while ((readLength = zipIn.read()) != -1) {
                                buf[len] = (byte) readLength;
                                len++;
                            }
                            // Only the first len bytes are decoded, so leftover buffer space never
                            // enters the XML text.
                            String xmlContent = new String(buf, 0, len, "UTF-8");

                            //2.1	转换规则、回写规则需要做防篡改校验及兼容校验，其他文件直接引入
                            if (metaName.endsWith(Type_ConvertRule) || metaName.endsWith(Type_WriteBackRule)) {
                                // The tamper check runs only on names ending in "cr" or "wb";
                                // ".crx" and ".wbx" files end in "x" and fall through to the
                                // direct deploy in the else branch.
                                RuleCompatibleImport ruleCompatibleImport = new RuleCompatibleImport(0);
                                Document document = parseXmlText(xmlContent);
                                // Takes the bare file name, e.g. "metadata/abc.cr" gives "abc.cr",
                                // which is salted into the sha code the same way exportRuleFile
                                // salts it on export.
                                String fileName = metaName.substring(metaName.lastIndexOf("/") + 1);
                                // The map from ShaUtil.getCode is keyed by the name without its
                                // extension, so "abc.cr" is looked up as "abc"; when the map is
                                // empty no comparison is made and the rule goes on to the
                                // compatibility checks.
                                String shaCode = ShaUtil.encryptSha256Salt(xmlContent, fileName);
                                //2.1.1判断是否存在shacode文件，如何再判断文件校验，先判断xml文件解析出结果
                                if(map.size() > 0 && !shaCode.equals(map.get(fileName.substring(0,fileName.lastIndexOf("."))))){
                                    // A sha mismatch stops the whole upload with a warning rather
                                    // than skipping only this file.
                                    importResult.put("ImportDataWarnMsg", ResManager.loadKDString("出厂规则存在引入防篡改控制，仅允许引入符合出厂规则管控策略的转换规则。",
                                            "BOTPFileUtil_6", "bos-botp-formplugin"));
                                    return false;
                                }else {
                                        //2.2	由于shacode和wb、cr文件名称一致，直接shacode文件判断，同时需要判断，是否ignoreCheck为false,可以直接进行引入参数兼容比较
                                        //3.1	转换规则做增强比较
                                        if (metaName.endsWith(Type_ConvertRule)) {
                                            // 比较目标、字段映射多选基础资料是否存在，不存在则记录警告提醒。
                                            checkBaseDataIsExist(xmlContent, importResult);
                                            // Base data warnings from checkBaseDataIsExist never
                                            // block the deploy; only the compatibility check can
                                            // set flag to false.
                                            boolean flag = true;
                                            // When the custom parameter turns checks off, the rule
                                            // is deployed without RuleCompatibleImport; the last
                                            // argument tells that check whether sha codes were
                                            // present in the package.
                                            if (!ignoreCheck()) {
                                                flag = ruleCompatibleImport.checkConvertImport(document, importResult, map.size() > 0);
                                            }
                                            if (flag) {
                                                // 保存文件.cr、.crx
                                                MetadataDao.deployMetadata(xmlContent, null, null);
                                            }
                                        } else {
                                            //3.2	回写规则做增强比较
                                            boolean flag = true;
                                            if (!ignoreCheck()) {
                                                flag = ruleCompatibleImport.checkWriteBackImport(document, importResult, map.size() > 0);
                                            }
                                            if (flag) {
                                                // 保存文件.wb、.wbx
                                                MetadataDao.deployMetadata(xmlContent, null, null);
                                            }
                                        }
                                    }
                            } else {
                                // Language files and any rule type other than cr or wb are
                                // deployed as they are, with no validation.
                                MetadataDao.deployMetadata(xmlContent, null, null);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including XML parse errors from parseXmlText or exceptions from
            // deployMetadata, ends the upload with the exception stored under "ERROR".
            logger.error("import error：");
            logger.error(e);
            importResult.put("ERROR", e);
            return false;
        }
        // Reached only when every entry passed; a compatibility check that returns false skips
        // that file's deploy but still ends here with success.
        importResult.put("SUCCESS", ResManager.loadKDString("引入成功。", "BOTPFileUtil_10", "bos-botp-formplugin"));// 引入成功。
        return true;
    }

    /**
     * 读取是否忽略引入兼容校验的自定义参数，未配置时返回false
     *
     * @return
     */
    private static boolean ignoreCheck() {
        // Defaults to false, so compatibility checks run unless the parameter is explicitly
        // configured.
        boolean ignoreCheckParamFlag = false;
        ParameterReaderServiceImpl service = new ParameterReaderServiceImpl();
        Set<String> set = new HashSet<String>(1);
        set.add(IGNORE_IMPORT_EXT_CHECK_PARAM_KEY);
        CustomParam customParam = new CustomParam(set);
        Map<String, String> map = service.loadCustomParameterFromCache(customParam);
        // Boolean.parseBoolean yields true only for the text "true" in any letter case; any other
        // value leaves checks on.
        if (map != null && map.get(IGNORE_IMPORT_EXT_CHECK_PARAM_KEY) != null) {
            ignoreCheckParamFlag = Boolean.parseBoolean(map.get(IGNORE_IMPORT_EXT_CHECK_PARAM_KEY));
        }
        return ignoreCheckParamFlag;
    }

    /**
     * 解析xml文本，禁止加载外部实体
     *
     * @param xmlContent
     * @return: Document
     */
    private static Document parseXmlText(String xmlContent) throws DocumentException, SAXException {
        // The three features stop the parser from fetching external entities or DTDs, so rule XML
        // is parsed from its own text only.
        SAXReader reader = new SAXReader();
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return reader.read(new StringReader(xmlContent));
    }

    /**
     * 检查基础资料是否存在
     *
     * @param xmlContent
     * @param importResult
     * @return: void
     */
    private void checkBaseDataIsExist(String xmlContent, JSONObject importResult) {
        // Checks here only produce warnings: every exception is logged at info level and
        // swallowed, so the caller goes on to deploy.
        try {
            // 解析xmlcontent到Document里
            Document document = parseXmlText(xmlContent);
            Element rootElement = document.getRootElement();
            StringBuilder warnMsg = new StringBuilder();

            // This call must come first because it sets the source and target entity types that
            // doCycleCheck passes to checkBaseData.
            if (!checkXmlElementIsExist(rootElement, importResult)) {
                return;
            }

            // Walks the whole document, appending one message per missing field or record into
            // warnMsg.
            doCycleCheck(rootElement, warnMsg);
            String msg = warnMsg.toString();
            if (StringUtils.isNotEmpty(msg)) {
                importResult.put("checkBaseDataWarnMsg", msg);
            }
        } catch (Exception e) {
            // A parse or lookup failure just drops the warnings already gathered; nothing is
            // written to importResult.
            logger.info(e.getMessage());
        }
    }

    /**
     * 检查xml中是否存在必须Element
     *
     * @param rootElement
     * @param importResult
     * @return: boolean
     */
    private boolean checkXmlElementIsExist(Element rootElement, JSONObject importResult) {
        // Returning false here without a message means XML lacking a convert rule section simply
        // skips the base data check.
        if (rootElement.element("DesignMetas") == null ||
                rootElement.element("DesignMetas").element("DesignConvertRuleMeta") == null) {
            return false;
        }
        // The target is checked before the source, so when both are blank only the target message
        // is reported.
        String target = rootElement.element("DesignMetas").element("DesignConvertRuleMeta").element("TargetEntityNumber")
                .getText();
        // 校验转换规则中是否关联了目标单据，若目标单据为空，终止导入,且提示
        StringBuilder warnMsg = new StringBuilder();

        // Each failure branch writes a single message to importResult and returns false, which
        // makes checkBaseDataIsExist skip the filter walk.
        if (StringUtils.isEmpty(target)) {

            warnMsg.append(ResManager.loadKDString("转换规则未绑定目标单据;",
                    "BOTPFileUtil_13", "bos-botp-formplugin"));//转换规则未绑定目标单据;

            addImportResult(importResult, warnMsg);
            return false;
        } else {
            String source = rootElement.element("DesignMetas").element("DesignConvertRuleMeta")
                    .element("SourceEntityNumber").getText();
            // 校验转换规则中是否关联了源单据，若源单据为空则终止导入,且提示
            if (StringUtils.isEmpty(source)) {
                warnMsg.append(ResManager.loadKDString("转换规则未绑定源单据;",
                        "BOTPFileUtil_14", "bos-botp-formplugin"));//转换规则未绑定源单据
                addImportResult(importResult, warnMsg);
                return false;
            }
            // A target number that cannot be resolved yields null from getFormMainEntityType and
            // is reported as a missing document.
            targetMainEntityType = getFormMainEntityType(target);
            if (targetMainEntityType == null) {
                warnMsg.append(String.format(
                        ResManager.loadKDString("编码为%s目标单据不存在;",
                                "BOTPFileUtil_15", "bos-botp-formplugin"),
                        target));//编码为%s目标单据不存在
                addImportResult(importResult, warnMsg);
                return false;
            }

            sourceMainEntityType = getFormMainEntityType(source);
            if (sourceMainEntityType == null) {
                warnMsg.append(String.format(
                        ResManager.loadKDString("编码为%s源单据不存在;",
                                "BOTPFileUtil_16", "bos-botp-formplugin"),
                        source));//编码为%s源单据不存在;
                addImportResult(importResult, warnMsg);
                return false;
            }

            // Both fields are now non-null, which the later checkBaseData calls rely on.
            return true;
        }
    }

    /**
     * 记录引入提醒
     *
     * @param importResult
     * @param warnMsg
     * @return: void
     */
    private void addImportResult(JSONObject importResult, StringBuilder warnMsg) {
        // Overwrites any earlier value under this key, so only the latest message survives.
        importResult.put("checkBaseDataWarnMsg", warnMsg.toString());
    }

    /**
     * 读取MainEntityType
     *
     * @param entityNumber
     * @return: MainEntityType
     */
    private MainEntityType getFormMainEntityType(String entityNumber) {
        try {
            // Any lookup exception is treated as the entity not existing, so callers only need a
            // null check.
            return EntityMetadataCache.getDataEntityType(entityNumber);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * 遍历xml根节点，递归调用
     *
     * @param element  ：xml元素对象
     * @param warnMsg  :存放校验异常信息
     */
    private void doCycleCheck(Element element, StringBuilder warnMsg) {
        // Only leaf elements are inspected; element names are matched exactly, including the
        // spelling "ValByCondiionsString".
        List elements = element.elements();
        if (elements.size() == 0) {
            String name = element.getName();
            // This element holds JSON of the form
            // {"items":[{"condition":{"filterString":"..."}}]}; each filter string is checked
            // against the target document.
            if ("ValByCondiionsString".equals(name)) {
                String valByCondiions = element.getStringValue();
                if (StringUtils.isNotEmpty(valByCondiions)) {

                    JSONObject valByCondiionsObj = JSON.parseObject(valByCondiions);
                    JSONArray jsonArray = valByCondiionsObj.getJSONArray("items");

                    // An empty or missing items array means there is nothing to check in this
                    // element.
                    if (CollectionUtils.isEmpty(jsonArray)) {
                        return;
                    }
                    for (Object item : jsonArray) {
                        JSONObject jsonObject = (JSONObject) item;
                        JSONObject conditionJson = jsonObject.getJSONObject("condition");
                        // A missing condition ends the scan of this element's remaining items, not
                        // just the current one.
                        if (conditionJson == null) {
                            return;
                        }
                        String filterString = conditionJson.getString("filterString");
                        if (StringUtils.isNotEmpty(filterString)) {
                            checkBaseData(filterString, targetMainEntityType, warnMsg);
                        }
                    }
                }
            } else if ("FilterString".equals(name)) {
                // FilterString leaves are checked against the source document instead of the
                // target.
                String val = element.getStringValue();
                if (StringUtils.isEmpty(val)) {
                    return;
                }
                checkBaseData(val, sourceMainEntityType, warnMsg);
            }
        } else {
            // Recurses depth-first into every child, so nested filters at any depth are reached.
            for (Iterator it = elements.iterator(); it.hasNext(); ) {
                Element elem = (Element) it.next();
                doCycleCheck(elem, warnMsg);
            }
        }
    }

    /**
     * 校验过滤条件是否正常
     *
     * @param filterJsong    ：jsonstring格式的过滤条件
     * @param mainEntityType ：源\目标单据的MainEntityType
     * @param warnMsg        ：存放校验异常信息
     */
    private void checkBaseData(String filterJsong, MainEntityType mainEntityType, StringBuilder warnMsg) {
        // The filter JSON is expected to carry a "filterRow" array; rows without "baseDataIds" or
        // with an empty one are skipped.
        JSONObject jsonObject = JSON.parseObject(filterJsong);
        Object filterRowObject = jsonObject.get("filterRow");
        if (filterRowObject == null) {
            return;
        }
        for (Object filterRow : (JSONArray) filterRowObject) {
            if (filterRow == null) {
                continue;
            }
            JSONObject filterRowJson = (JSONObject) filterRow;
            if (filterRowJson.get("baseDataIds") == null) {
                continue;
            }
            JSONArray baseDataIds = (JSONArray) filterRowJson.get("baseDataIds");
            // 如果为空，跳过
            if (CollectionUtils.isEmpty(baseDataIds)) {
                continue;
            }
            // 如果mainentitytype没有该字段，说明基础资料不存在
            String fieldName = filterRowJson.getString("fieldName");
            if (StringUtils.isNotEmpty(fieldName)) {
                // Only the first segment of the field path names the property, e.g. "org.number"
                // checks the property "org".
                String baseDataName = fieldName.split("\\.")[0];
                // A missing property is reported, and because null fails the instanceof test
                // below, no record lookup follows for it.
                IDataEntityProperty property = mainEntityType.getProperty(baseDataName);
                if (property == null) {
                    String noBaseData =
                            String.format(ResManager.loadKDString("标识为%s基础资料不存在;",
                                    "BOTPFileUtil_17", "bos-botp-formplugin"),
                                    baseDataName);//标识为%s基础资料不存在
                    // Each message is appended once: the contains test keeps repeated filters on
                    // the same field from duplicating it.
                    if (!warnMsg.toString().contains(noBaseData)) {
                        warnMsg.append(noBaseData);
                    }
                }

                // Only base data properties get a record check; other property types pass
                // silently.
                if (property instanceof BasedataProp) {
                    BasedataProp bdProp = (BasedataProp) property;

                    // The base data type gives the entity name for the query and, when present, a
                    // localized display name for the message.
                    BasedataEntityType bdType = (BasedataEntityType) bdProp.getComplexType();
                    String bdName = bdType.getName();
                    // 获取基础资料的中文名称
                    String displayName = bdType.getDisplayName() == null ? bdName :
                            bdType.getDisplayName().getLocaleValue();
                    // Only the first selected id is checked, even when a row lists several.
                    JSONObject baseDataId = (JSONObject) baseDataIds.get(0);
                    //id值
                    String id = baseDataId.get("value").toString();
                    // Without a named primary key there is no way to query by id, so the row is
                    // skipped.
                    if (bdType.getPrimaryKey() == null || StringUtils.isBlank((bdType.getPrimaryKey().getName()))) {
                        continue;
                    } else {
                        String idProp = bdType.getPrimaryKey().getName();
                        // 依据id查询基础资料表是否存在对应的数据
                        QFilter[] filter = new QFilter[1];
                        // Long keys need a numeric value, e.g. "1001" becomes 1001L; a non-numeric
                        // id here throws, and checkBaseDataIsExist swallows that exception.
                        if (bdType.getPrimaryKey() instanceof LongProp) {
                            filter[0] = new QFilter(idProp, "=", Long.parseLong(id));
                        } else {
                            filter[0] = new QFilter(idProp, "=", id);
                        }
                        // Uses the cached single-record loader; either no record or one without a
                        // primary key value counts as missing.
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(bdName, filter);
                        if (dynamicObject == null || dynamicObject.getPkValue() == null) {
                            String noBaseDataId =
                                    String.format(ResManager.loadKDString("基础资料【%1$s】不存在id为%2$s数据;",
                                            "BOTPFileUtil_20", "bos-botp-formplugin"),
                                            displayName, id);// 基础资料不存在id为数据
                            // Same dedup rule as for missing fields: an identical message is
                            // appended only once.
                            if (!warnMsg.toString().contains(noBaseDataId)) {
                                warnMsg.append(noBaseDataId);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 构造签入文件页面
     *
     * @param ruleIds
     * @return
     */
    public FormShowParameter buildCheckInShowParameter(String[] ruleIds, JSONObject buildResult) {
        // Every failure returns null and puts KEY_ERROR in buildResult, so callers check for null
        // before showing the form.
        if (ruleIds == null || ruleIds.length == 0) {
            buildResult.put(KEY_ERROR, ResManager.loadKDString("请传入需要提交的规则 ruleIds",
                    "BOTPFileUtil_1", "bos-botp-formplugin"));//请传入需要提交的规则ruleIds
            return null;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("bos_devportal_svn_login");
        // issave is passed as false together with the rule type; the login form reads these custom
        // parameters.
        showParameter.setCustomParam("type", ruleType);
        showParameter.setCustomParam("issave", Boolean.FALSE);

        Class<?> designMetaClass = null; //规则元数据

        // Maps the rule type to its design meta class; any other type is rejected below.
        if (ruleType.equals("cr")) {
            designMetaClass = DesignConvertRuleMeta.class;
        } else if (ruleType.equals("wb")) {
            designMetaClass = DesignWriteBackRuleMeta.class;
        } else if (ruleType.equals("bur")) {
            designMetaClass = DesignBalanceRuleMeta.class;
        }

        if (designMetaClass == null) {
            buildResult.put(KEY_ERROR, ResManager.loadKDString("ruleType只能支持cr, wb, bur",
                    "BOTPFileUtil_2", "bos-botp-formplugin"));
            return null;
        }
        // 检查是否已保存
        Object[] designMetas = BusinessDataReader.load(ruleIds, OrmUtils.getDataEntityType(designMetaClass));
        // Ids come from the loaded design metas, not from the input, so ids never saved to the
        // store drop out here.
        JSONArray idsArray = new JSONArray();
        Set<String> bizAppIds = new HashSet<String>();

        // Blank app ids are ignored; a set collects the distinct ones.
        for (Object designMeta : designMetas) {
            String ruleId = ((DesignMeta) designMeta).getId();
            String bizAppId = ((DesignMeta) designMeta).getBizappId();
            idsArray.add(ruleId);

            if (StringUtils.isNotBlank(bizAppId) && !bizAppIds.contains(bizAppId)) {
                bizAppIds.add(bizAppId);
            }
        }
        // Checked in this order: no saved rule, then no owning app, then rules from more than one
        // app.
        if (idsArray.size() == 0) {
            buildResult.put(KEY_ERROR, ResManager.loadKDString("请先保存规则。",
                    "BOTPFileUtil_3", "bos-botp-formplugin"));//请先保存规则。
            return null;
        } else if (bizAppIds.size() == 0) {
            buildResult.put(KEY_ERROR, String
                    .format(ResManager.loadKDString("不明确规则所属的应用，找不到需要提交的%s路径，无法提交。",
                            "BOTPFileUtil_4", "bos-botp-formplugin"),
                            "svn"));//不明确规则所属的应用，找不到需要提交的%s路径，无法提交

            return null;
        } else if (bizAppIds.size() > 1) {
            buildResult.put(KEY_ERROR, ResManager.loadKDString("一次不能提交属于多个应用的规则，请分开提交",
                    "BOTPFileUtil_5", "bos-botp-formplugin"));//一次不能提交属于多个应用的规则，请分开提交
            return null;
        }
        // By now exactly one app id remains, so iterator().next() is that app; the ids go along as
        // a JSON string.
        showParameter.setCustomParam("ruleids", idsArray.toJSONString());
        showParameter.setCustomParam("bizappid", bizAppIds.iterator().next());

        return showParameter;
    }

    /**
     * 执行签入
     * 1. 读取用户名、密码、checkOut路径
     * 2. checkOutFiles to localPath
     * 3. 执行导出
     * 4. svn ci 到远程
     *
     * @param svnMsg   svn账号、密码、服务器地址和最后的返回信息
     * @param idsArray 导出的ruleIds
     * @param bizAppId 应用
     * @return: JSONObject
     */
    public JSONObject chickInRule(JSONObject svnMsg, JSONArray idsArray, String bizAppId) {
        // ${user.home}/metadata
        String property = System.getProperty("user.home");
        // filePath is built from the user home folder but not used below; the export goes to
        // localpath from svnMsg.
        String filePath =  property + File.separator + SUBPATH_METADATA;
        // localpath is the checkout folder: it is cleared, filled by SVNUtil.checkOutFiles, then
        // overwritten by the export and committed.
        String localPath = svnMsg.getString("localpath");
        // 清理本地签出目录
        String checkLocalPath = DevportalUtil.checkFilePath(localPath);
        // Deletes the folder, and if it still exists afterwards deletes it again, so the checkout
        // starts from an empty path.
        AppUtils.deleteFile(localPath);
        File file = new File(checkLocalPath);
        if (file.exists()) {
            AppUtils.deleteFile(localPath);
        }

        // Duplicate and blank ids are dropped, so each rule is exported once.
        Set<String> ruleIds = new HashSet<String>();
        for (int i = 0; i < idsArray.size(); i++) {
            String ruleId = idsArray.getString(i);
            if (StringUtils.isNotBlank(ruleId) && !ruleIds.contains(ruleId)) {
                ruleIds.add(ruleId);
            }
        }
        // SVNUtil.checkOutFiles returns the message object to use from here on; a KEY_ERROR in it
        // stops the check-in before anything is exported.
        svnMsg = SVNUtil.checkOutFiles(svnMsg);
        if (svnMsg.get(KEY_ERROR) != null) {
            return svnMsg;
        }
        List<String> exportFiles = new ArrayList<String>();

        // Exporting into the checkout folder overwrites the checked-out files with the current
        // store content before the commit.
        exportRulesFile(localPath, ruleIds.toArray(new String[ruleIds.size()]), exportFiles, svnMsg);
        if (svnMsg.get(KEY_ERROR) != null) {
            return svnMsg;
        }

        // Only paths that were actually written are committed; when none were, an error is set
        // instead of an empty commit.
        if (exportFiles.size() > 0) {
            svnMsg = SVNUtil.commitToSVN(exportFiles, svnMsg);
        } else {
            svnMsg.put(KEY_ERROR,
                    ResManager.loadKDString("签入文件为空", "BOTPFileUtil_8", "bos-botp-formplugin"));//签入文件为空
        }
        return svnMsg;
    }

    /**
     * 导出规则
     *
     * @param ruleIds     导出规则id列表
     * @param exportPath  导出路径
     * @param exportFiles 导出文件列表
     */
    public void exportRulesFile(String exportPath, String[] ruleIds, List<String> exportFiles, JSONObject checkInMsg) {
        // Errors do not stop the loop: each rule is still exported and checkInMsg holds the last
        // error written.
        for (String ruleId : ruleIds) {
            exportRuleFile(exportPath, ruleId, exportFiles, checkInMsg);
        }
    }

    /**
     * 导出规则
     *
     * @param exportPath  导出路径
     * @param ruleId      导出规则id
     * @param exportFiles 导出文件列表
     * @param checkInMsg  签入需要的信息
     */
    public void exportRuleFile(String exportPath, String ruleId, List<String> exportFiles, JSONObject checkInMsg) {
        List<DeployFile> list = null;
        // Unlike getRuleFile, this matches the rule type exactly; an unknown type exports nothing.
        if (ruleType.equals("cr")) {
            list = MetadataDao.getConvertRuleDeployFile(ruleId);
        } else if (ruleType.equals("wb")) {
            list = MetadataDao.getWriteBackRuleDeployFile(ruleId);
        } else if (ruleType.equals("bur")) {
            IDataEntityType designMetaType = OrmUtils.getDataEntityType(DesignBalanceRuleMeta.class);
            IDataEntityType designMetaType_Lang = OrmUtils.getDataEntityType(DesignBalanceRuleMetaL.class);
            list = MetadataDao.getCustMetadataDeployFile(ruleId, designMetaType, designMetaType_Lang, Type_BalanceUpdateRule);
        } else {
            // 不支持的规则类型
            return;
        }
        // Each deploy file becomes one file under exportPath/metadata; names ending in "cr" or
        // "wb" also get a sha code file that uploadRule later checks.
        for (DeployFile deployFile : list) {
            String fileName = deployFile.getFileName();
            String fileContent = deployFile.getFileContent();
            String exportFile = saveMetaXmlFile(exportPath, fileName, fileContent, checkInMsg);
            // 生成.shacode文件
            if (fileName.endsWith(Type_ConvertRule) || fileName.endsWith(Type_WriteBackRule)) {
                // The sha code is derived from the content and file name, the same inputs
                // uploadRule uses on import, so any change to either after export makes the codes
                // differ.
                String shaCode = ShaUtil.encryptSha256Salt(fileContent, fileName);
                String exportShaCodeFile = ShaUtil.saveShaCodeFile(exportPath, shaCode, fileName);
                if (StringUtils.isNotBlank(exportShaCodeFile)) {
                    exportFiles.add(exportShaCodeFile);
                }
            }
            // A blank path means the write failed, so it is left out of the commit list.
            if (StringUtils.isNotBlank(exportFile)) {
                exportFiles.add(exportFile);
            }
        }
    }

    /**
     * 查询规则配置文件
     *
     * @param ruleType 规则类型
     * @param ruleId   规则id
     * @return 附带所有配置文件的列表
     */
    public static List<DeployFile> getRuleFile(String ruleType, String ruleId) {
        // Returns null when the type matches none of the three suffixes.
        List<DeployFile> list = null;

        // Matches by suffix, so a type such as "xcr" also selects convert rules.
        if (ruleType.endsWith(Type_ConvertRule)) {
            list = MetadataDao.getConvertRuleDeployFile(ruleId);
        } else if (ruleType.endsWith(Type_WriteBackRule)) {
            list = MetadataDao.getWriteBackRuleDeployFile(ruleId);
        } else if (ruleType.endsWith(Type_BalanceUpdateRule)) {
            IDataEntityType designMetaType = OrmUtils.getDataEntityType(DesignBalanceRuleMeta.class);
            IDataEntityType designMetaType_Lang = OrmUtils.getDataEntityType(DesignBalanceRuleMetaL.class);
            list = MetadataDao.getCustMetadataDeployFile(ruleId, designMetaType, designMetaType_Lang, Type_BalanceUpdateRule);
        }
        return list;
    }

    /**
     * 保存元数据xml文件
     *
     * @param exportPath  导出xml路径
     * @param fileName    文件名称
     * @param fileContext 文件内容
     * @param checkInMsg  签入需要的信息
     * @return 保存文件地址
     */
    private String saveMetaXmlFile(String exportPath, String fileName, String fileContext, JSONObject checkInMsg) {
        try {
            // For exportPath "/tmp/e" and fileName "r1.cr" the path is "/tmp/e/metadata/r1.cr".
            String fullPath = getMetaXmlPath(exportPath, fileName);
            // String.split takes a regex, and abovePath[0] is the text before the file name, e.g.
            // "/tmp/e/metadata/", the folder created next.
            String[] abovePath = fullPath.split(fileName);

            // mkdirs creates the metadata folder and any missing parents on the first write.
            File fileAbovePath = new File(DevportalUtil.checkFilePath(abovePath[0]));
            if (!fileAbovePath.exists()) {
                fileAbovePath.mkdirs();
            }

            File file = new File(DevportalUtil.checkFilePath(fullPath));
            // An older file is deleted first so that createNewFile below can succeed.
            if (file.exists()) {
                boolean deleteFile = file.delete();
                if (deleteFile) {
                    logger.info(file + "delete:" + deleteFile);
                }
            }
            // If the file cannot be created, an empty path is returned with no error set, and
            // callers drop it.
            boolean createFileFlag = file.createNewFile();
            if (!createFileFlag) {
                return "";
            }

            // 将文件和数据进行绑定
            Path customFilePath = Paths.get(DevportalUtil.checkFilePath(fullPath));
            // Content is written as UTF-8, the same charset both import paths use to decode it.
            try (OutputStream outputStream = Files.newOutputStream(customFilePath);
                 OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)) {
                writer.write(fileContext);
            }
            // The returned full path is what callers add to their list of exported files.
            return fullPath;
        } catch (IOException e) {
            // An IO failure records KEY_ERROR with the file name and returns an empty path.
            checkInMsg.put(KEY_ERROR,
                    String.format(ResManager.loadKDString("生成文件：%s出错",
                            "BOTPFileUtil_9", "bos-botp-formplugin"), fileName));//生成文件：%s出错
        }
        return "";
    }

    private String getMetaXmlPath(String exportPath, String filename) {
        // Always uses "/" between parts regardless of the platform separator.
        return String.format("%s/%s/%s", exportPath, SUBPATH_METADATA, filename);
    }

    /***
     * 压缩文件
     *
     * @param zipName  压缩名称
     * @param zipPath  压缩路径
     *
     */
    private void zipFiles(String zipName, String zipPath) {
        // The list starts with just the export root; zipFile expands folders itself.
        JSONArray files = new JSONArray();

        String zipCheckPath = DevportalUtil.checkFilePath(zipPath);
        File file = new File(DevportalUtil.checkFilePath(zipCheckPath));
        // If the folder is missing, the list stays empty and only an empty zip is written.
        if (file.exists()) {
            files.add(zipCheckPath);
        }

        // The zip is written inside the same folder it packs, named after zipName.
        String zipFilePath = zipCheckPath + File.separator + zipName + ".zip";
        Path customZipPath = Paths.get(zipFilePath);
        // try-with-resources closes the stream, which writes the zip's central directory; IO
        // errors are rethrown unchecked.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(customZipPath))) {
            zipFile(files, out);
        } catch (IOException e) {
            // Being unchecked, this error passes up through exportRule to its caller.
            throw new RuntimeException(e);
        }
    }

    /***
     * 压缩文件
     *
     * @param files  压缩全路径集合
     * @param out  输出流
     *
     */
    private void zipFile(JSONArray files, ZipOutputStream out) {
        // Walks the list depth-first: folders are replaced by their children's canonical paths and
        // recursed into.
        for (int i = 0; i < files.size(); i++) {

            File file = new File(DevportalUtil.checkFilePath((String) files.get(i)));
            // A folder that cannot be listed gives null, which is treated as empty.
            if (file.isDirectory()) {
                File[] listFiles = file.listFiles();
                JSONArray tempFiles = new JSONArray();
                if (listFiles != null) {
                    for (File tempFile : listFiles) {
                        try {
                            tempFiles.add(tempFile.getCanonicalPath());
                        } catch (IOException e) {
                            logger.error(e);
                        }
                    }
                }
                // Recursing with the children keeps every file in the same ZipOutputStream.
                zipFile(tempFiles, out);
            } else {
                String path = null;
                try {
                    // A file whose canonical path fails is logged and left out rather than
                    // stopping the zip.
                    path = file.getCanonicalPath();
                } catch (IOException e) {
                    logger.error(e);
                }
                if (path != null) {
                    Path zipPath = Paths.get(DevportalUtil.checkFilePath(path));
                    int t = -1;
                    // Files whose path does not contain "metadata" are left out of the zip.
                    if (path != null && path.contains(SUBPATH_METADATA)) {
                        t = path.indexOf(SUBPATH_METADATA);
                    }
                    if (t != -1) {
                        // The entry name starts at the first "metadata" in the path, e.g.
                        // "/tmp/e/metadata/r1.cr" gives "metadata/r1.cr", the prefix uploadRule
                        // requires.
                        path = path.substring(t, path.length());
                        // Windows paths use backslashes, but zip entry names need "/", so
                        // "metadata\r1.cr" becomes "metadata/r1.cr".
                        if (path != null && path.contains("\\")) {
                            path = path.replace('\\', '/');
                        }
                        // Any read or write error here is rethrown unchecked and ends the zip.
                        try (BufferedInputStream in = new BufferedInputStream(Files.newInputStream(zipPath))) {
                            ZipEntry entry = new ZipEntry(path);
                            // Each file is stored compressed and copied in 1024-byte chunks, and
                            // closeEntry finishes it before the next entry starts.
                            entry.setMethod(ZipEntry.DEFLATED);
                            out.putNextEntry(entry);
                            int n = 0;
                            byte[] buf = new byte[1024];
                            while ((n = in.read(buf)) != -1) {
                                out.write(buf, 0, n);
                            }
                            out.closeEntry();
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        }
    }
}
