/*
 * Carries one row of a revision log: who acted, their avatar, the text of the operation type, when
 * it happened and the log id. Besides the bean accessors it has three getters that return
 * localized labels for new, change and revise, loaded from the hrmp-hbp-common resource on every
 * call. Because they are named as getters, a getter-based JSON mapper emits them as the properties
 * new_str, change_str and revise_str next to the row data.
 */
package kd.hr.hbp.common.model.history;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;

/**
 * 历史模型修订记录（修订记录面板的一行，以JSON交给前端控件）
 *
 */
public class HisModelReviseLogBo {

    /**
     * 操作人
     */
    private String name;

    /**
     * 操作人头像
     */
    private String avatar;

    /**
     * 操作类型的文字
     */
    private String operateType;

    /**
     * 操作时间
     */
    private Date operateTime;

    /**
     * 日志id
     */
    private long logId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public Date getOperateTime() {
        return operateTime;
    }

    public void setOperateTime(Date operateTime) {
        this.operateTime = operateTime;
    }

    public long getLogId() {
        return logId;
    }

    public void setLogId(long logId) {
        // logId is a primitive, so a row that was never given an id carries 0.
        this.logId = logId;
    }

    /**
     * 操作类型“新增”的文字
     */
    public String getNew_str() {
        // The label is looked up on every call and never cached in a field. The second argument is
        // the resource key, and the Chinese text is the default text for that key.
        return ResManager.loadKDString("新增", "HisModelReviseLogBo_0", "hrmp-hbp-common");
    }

    /**
     * 操作类型“变更”的文字
     */
    public String getChange_str() {
        return ResManager.loadKDString("变更", "HisModelReviseLogBo_1", "hrmp-hbp-common");
    }

    /**
     * 操作类型“修订”的文字
     */
    public String getRevise_str() {
        return ResManager.loadKDString("修订", "HisModelReviseLogBo_2", "hrmp-hbp-common");
    }
}
