/*
 * Copies attachments in two steps: getPathUrl reduces an attachment URL to the stored file path,
 * and saveAsTempFile registers that path and a name under a new id and returns a URL that carries
 * the id.
 */
package kd.hr.hbp.business.service.timeline.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.url.UrlService;

/**
 * 附件复制工具：附件地址转文件路径，文件另存为临时文件。
 * 临时文件登记在平台的会话无关缓存中：键为临时文件标识（tempfile-开头），值为源文件路径和文件名的JSON；
 * 临时文件地址为 平台地址/tempfile?id=临时文件标识
 *
 */
public final class TimelineAttachmentUtil {

    private static final String PATH_PARAM = "path=";

    private TimelineAttachmentUtil() {
    }

    /**
     * 附件地址转文件路径：取地址中path参数的值（解码后）；没有path参数的地址本身即路径，原样返回
     *
     * @param url 附件地址
     */
    public static String getPathUrl(String url) {
        // A null URL, or one without '?', has no query string and is returned as it is.
        int query = url == null ? -1 : url.indexOf('?');
        if (query < 0) {
            return url;
        }
        // Parameters are scanned in order and the first one starting with path= wins, e.g.
        // "x?id=7&path=%2Fdoc%2Fa.pdf" gives "/doc/a.pdf". URLDecoder also turns '+' into a space.
        for (String param : url.substring(query + 1).split("&")) {
            if (param.startsWith(PATH_PARAM)) {
                try {
                    return URLDecoder.decode(param.substring(PATH_PARAM.length()), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // Every JVM supports UTF-8, so this branch is not expected to run.
                    throw new IllegalStateException(e);
                }
            }
        }
        return url;
    }

    /**
     * 将文件另存为临时文件
     *
     * @param path 文件路径
     * @param name 文件名
     * @return 临时文件地址
     */
    public static String saveAsTempFile(String path, String name) {
        // The dashes are stripped from the random UUID, so the id is tempfile- followed by 32 hex
        // characters.
        String tempFileId = "tempfile-" + UUID.randomUUID().toString().replace("-", "");
        Map<String, String> tempFile = new HashMap<>(4);
        tempFile.put("path", path);
        tempFile.put("name", name);
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache().put(tempFileId,
                SerializationUtils.toJsonString(tempFile));
        return UrlService.getDomainContextUrl() + "/tempfile?id=" + tempFileId;
    }
}
