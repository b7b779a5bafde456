/*
 * Copies the attachments of a source record into the current page's attachment panels through the
 * inherited history-model copy routine, changing only the entity number it reports.
 * copyAttachments stores that number first, then starts the copy.
 */
package kd.hr.hbp.formplugin.web.timeline.formprocessor;

import kd.hr.hbp.formplugin.web.history.form.processor.HisModelAttachProcessor;
import kd.hr.hbp.formplugin.web.timeline.TimelineTplFormEdit;
import kd.sdk.annotation.SdkInternal;

/**
 * 时间轴附件处理器：把源数据各附件面板的附件复制到当前页面（复制方式同历史模型附件处理器）
 */
@SdkInternal
public class TimelineAttachmentProcessor extends HisModelAttachProcessor {

    /**
     * 附件面板未绑定实体时取的实体
     */
    private String entityNumber;

    public TimelineAttachmentProcessor(TimelineTplFormEdit plugin) {
        super(plugin);
    }

    /**
     * 复制源数据的附件到当前页面的附件面板
     *
     * @param entityNumber 附件面板未绑定实体时取的实体
     * @param sourceDataId 源数据ID
     */
    public void copyAttachments(String entityNumber, long sourceDataId) {
        // The entity number is stored before the copy starts so getEntityNumber can return it. It
        // is never reset, so later calls keep returning it.
        this.entityNumber = entityNumber;
        copyAttachmentsToCurrentPage(sourceDataId);
    }

    @Override
    public String getEntityNumber() {
        // A null field falls back to the parent's entity number. The field is null before any
        // copy, or when null was passed in.
        return entityNumber == null ? super.getEntityNumber() : entityNumber;
    }
}
