/*
 * Loads every coordination blacklist row with only its change event and bill type numbers; the
 * empty filter array applies no condition.
 */
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 员工变动协作服务
 *
 */
public final class HRCoordServiceHelper {

    /**
     * 协作黑名单：按核定单据类型（verifbilltype）列出不协作的变更事件（chgevent）
     */
    private static final String BLACK_LIST = "hrcs_coordblacklist";

    private HRCoordServiceHelper() {
    }

    /**
     * 查询所有单据类型的协作黑名单，无数据时返回空数组
     */
    public static DynamicObject[] queryBlackList() {
        return new HRBaseServiceHelper(BLACK_LIST).load("chgevent.number,verifbilltype.number", new QFilter[0]);
    }
}
