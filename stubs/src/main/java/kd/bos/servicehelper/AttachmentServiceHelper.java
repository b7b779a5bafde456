/*
 * Stand-in for the host platform's API (not the platform): the attachments of records, by entity, pk and attachment panel, as uploaded (or as a test acting as the host puts them); each a map {uid, name, url, size, createUserId, ...}.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class AttachmentServiceHelper {

    private static final Map<String, List<Map<String, Object>>> ATTACHMENTS = new ConcurrentHashMap<>();

    private AttachmentServiceHelper() {
    }

    /** Adds the attachments to the record's panel. */
    public static void upload(String entity, Object pk, String panelKey, List<Map<String, Object>> attachments) {
        ATTACHMENTS.computeIfAbsent(entity + "|" + pk + "|" + panelKey, k -> new ArrayList<>()).addAll(attachments);
    }

    public static List<Map<String, Object>> getAttachments(String entity, Object pk, String panelKey) {
        return new ArrayList<>(ATTACHMENTS.getOrDefault(entity + "|" + pk + "|" + panelKey, new ArrayList<>()));
    }

    public static String generateUid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** Removes every attachment (a fresh store for a test). */
    public static void clear() {
        ATTACHMENTS.clear();
    }
}
