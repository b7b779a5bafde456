package kd.hr.hbp.common.constants.timeline;

/**
 * 时间轴常量
 *
 */
public interface TimelineConstants {
}
