package kd.hr.hbp.common.constants.timeline;

/**
 * 时间轴日志常量
 *
 */
public interface TimelineLogConstants {
}
