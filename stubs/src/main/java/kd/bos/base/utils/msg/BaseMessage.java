/*
 * Stand-in for the host platform's API (not the platform): the platform's common messages, by code: the text of a
 * known code, the code itself for any other.
 */
package kd.bos.base.utils.msg;

import java.util.HashMap;
import java.util.Map;

public final class BaseMessage {

    private static final Map<String, String> MESSAGES = new HashMap<>();

    static {
        MESSAGES.put("M00029", "已搜索到最后一个结果，将从头开始。");
        MESSAGES.put("M00030", "没有找到匹配的结果。");
    }

    private BaseMessage() {
    }

    public static String getMessage(String code) {
        return MESSAGES.getOrDefault(code, code);
    }
}
