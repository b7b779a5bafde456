package kd.hr.hbp.business.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * HR实体数据访问接口，一个实例对应一个实体
 *
 */
public interface IHRBaseDao {

    /**
     * 加载第一条满足条件的数据（含全部字段），无数据时返回null
     */
    DynamicObject loadOne(QFilter[] filters);

    /**
     * 按主键加载数据（含全部字段），无数据时返回null
     */
    DynamicObject loadSingle(Object pk);
}
