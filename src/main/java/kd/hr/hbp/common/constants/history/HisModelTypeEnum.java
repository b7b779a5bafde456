package kd.hr.hbp.common.constants.history;

/**
 * 历史模型类型，实体的历史模型配置（见HisModelCommonService）按常量名给出
 *
 */
public enum HisModelTypeEnum {

    /**
     * 即时生效：只有一个生效版本，没有生效日期段
     */
    ONLY_ONE_EFFECT_VERSION,

    /**
     * 不断档不重叠（单流程）：同一业务主体的版本按生效日期首尾相接
     */
    NO_INTERRUPTION_NO_OVERLAP
}
