package kd.hr.hbp.common.constants.coordination;

/**
 * 员工变动协作常量
 *
 */
public interface EmpChangeCoordinationConstants {
}
