/*
 * Stand-in for the host platform's API (not the platform): the attachment panel of a form; the
 * user's upload (the host's upload) adds an attachment ({name, url}) to its data.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AttachmentPanel extends Control {

    private final List<Map<String, Object>> attachmentData = new ArrayList<>();
    private final List<Map<String, Object>> uploaded = new ArrayList<>();
    private String entityId;

    public List<Map<String, Object>> getAttachmentData() {
        return attachmentData;
    }

    public void upload(String name, String url) {
        Map<String, Object> attachment = new LinkedHashMap<>();
        attachment.put("name", name);
        attachment.put("url", url);
        attachmentData.add(attachment);
    }

    /** The entity whose attachments the panel shows: its metadata's "entityId", else the form's. */
    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /** Shows these attachments. */
    public void bindData(List<Map<String, Object>> attachments) {
        attachmentData.clear();
        attachmentData.addAll(attachments);
    }

    /** Uploads these attachments (kept as the panel's uploads). */
    public void upload(List<Map<String, Object>> attachments) {
        uploaded.addAll(attachments);
    }

    public List<Map<String, Object>> getUploaded() {
        return uploaded;
    }
}
