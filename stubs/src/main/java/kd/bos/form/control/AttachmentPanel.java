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

    public List<Map<String, Object>> getAttachmentData() {
        return attachmentData;
    }

    public void upload(String name, String url) {
        Map<String, Object> attachment = new LinkedHashMap<>();
        attachment.put("name", name);
        attachment.put("url", url);
        attachmentData.add(attachment);
    }
}
