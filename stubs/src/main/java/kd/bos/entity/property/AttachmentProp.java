/*
 * Stand-in for the host platform's API (not the platform): a field holding attachments.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class AttachmentProp extends MulBasedataProp {

    public AttachmentProp(String name, LocaleString displayName, String baseEntityId) {
        super(name, displayName, baseEntityId);
    }
}
