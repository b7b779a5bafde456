package kd.hr.hbp.common.constants.timeline;

/**
 * 时间段约束模式（实体时间轴配置的modelType）
 *
 */
public enum TimelineModelTypeEnum {

    /**
     * 不可中断、不可重叠：各时间段首尾相接，不留空档
     */
    NOINTERRUPTION_NOOVERLAP,

    /**
     * 可中断、不可重叠：时间段之间可有空档，不可交叉
     */
    INTERRUPTION_NOOVERLAP
}
