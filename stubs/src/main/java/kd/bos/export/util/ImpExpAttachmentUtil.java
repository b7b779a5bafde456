/*
 * Stand-in for the host platform's API (not the platform): attachments in imports and exports: the attachment panels of a form (its runtime metadata's).
 */
package kd.bos.export.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;

public final class ImpExpAttachmentUtil {

    private ImpExpAttachmentUtil() {
    }

    public static List<AttachmentPanelAp> getAttachmentPanelAps(String formId) {
        FormMetadata form = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Form), MetaCategory.Form);
        return form.getItems().stream().filter(item -> item instanceof AttachmentPanelAp)
                .map(item -> (AttachmentPanelAp) item).collect(Collectors.toList());
    }
}
