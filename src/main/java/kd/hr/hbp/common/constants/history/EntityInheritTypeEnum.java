package kd.hr.hbp.common.constants.history;

/**
 * 实体继承的历史模型类型（见HisModelCommonService.queryEntityModelType），
 * 常量名与实体历史模型配置的modelType（HisModelTypeEnum）相同；不是历史模型的实体没有类型（null）
 *
 */
public enum EntityInheritTypeEnum {

    /**
     * 即时生效：只有一个生效版本，没有生效日期段
     */
    ONLY_ONE_EFFECT_VERSION,

    /**
     * 不断档不重叠（单流程）：同一业务主体的版本按生效日期首尾相接
     */
    NO_INTERRUPTION_NO_OVERLAP
}
