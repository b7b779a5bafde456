/*
 * Stand-in for the host platform's API (not the platform): the attachment service: copies the rows of an attachment field.
 */
package kd.bos.service.attachment;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;

public class AttachmentServiceImpl {

    /** Adds to the target a row for each source row, referring to the same attachment. */
    public void copyAttachmentField(MulBasedataDynamicObjectCollection source, MulBasedataDynamicObjectCollection target,
                                    String pageId) {
        for (DynamicObject row : source) {
            DynamicObject copy = target.addNew();
            copy.set("fbasedataid", row.get("fbasedataid"));
        }
    }
}
