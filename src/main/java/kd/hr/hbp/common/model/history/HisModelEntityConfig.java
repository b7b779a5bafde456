/*
 * Holds the fixed history-model settings of one entity: its model type, whether saving or
 * confirming a change prompts about version changes, whether a disable date may be set, and which
 * fields version comparison looks at.
 */
package kd.hr.hbp.common.model.history;

import java.util.List;

import kd.hr.hbp.common.constants.history.HisModelTypeEnum;

/**
 * 实体的历史模型配置
 *
 */
public class HisModelEntityConfig {

    /**
     * 历史模型类型
     */
    private final HisModelTypeEnum modelType;

    /**
     * 保存、确认变更前是否提示版本变化
     */
    private final boolean enableChangeConfirm;

    /**
     * 禁用时是否可设置停用日期
     */
    private final boolean allowSetDisableDate;

    /**
     * 版本对比的字段，为空时对比全部字段
     */
    private final List<String> compareFields;

    /**
     * The list is stored by reference, not copied, so later changes the caller makes to it show
     * through getCompareFields.
     */
    public HisModelEntityConfig(HisModelTypeEnum modelType, boolean enableChangeConfirm, boolean allowSetDisableDate,
            List<String> compareFields) {
        this.modelType = modelType;
        this.enableChangeConfirm = enableChangeConfirm;
        this.allowSetDisableDate = allowSetDisableDate;
        this.compareFields = compareFields;
    }

    public HisModelTypeEnum getModelType() {
        return modelType;
    }

    public boolean isEnableChangeConfirm() {
        return enableChangeConfirm;
    }

    public boolean isAllowSetDisableDate() {
        return allowSetDisableDate;
    }

    public List<String> getCompareFields() {
        return compareFields;
    }
}
