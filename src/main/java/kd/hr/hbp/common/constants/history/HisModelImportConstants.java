package kd.hr.hbp.common.constants.history;

/**
 * 历史模型导入常量。实现它的类各自声明所用的常量，此处不声明成员，以免与实现类继承的同名成员冲突
 *
 */
public interface HisModelImportConstants {
}
