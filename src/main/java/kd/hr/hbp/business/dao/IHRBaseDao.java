package kd.hr.hbp.business.dao;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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

    /**
     * 加载满足条件的数据
     */
    DynamicObject[] load(String selectFields, QFilter[] filters);

    /**
     * 按排序加载满足条件的数据
     */
    DynamicObject[] load(String selectFields, QFilter[] filters, String orderBy);

    /**
     * 按排序查询满足条件的数据，每行只含查询字段
     */
    DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBy);

    /**
     * 查询满足条件的数据，每行只含查询字段，字段名即查询时的写法（如employee.id）
     */
    DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters);

    /**
     * 按排序查询满足条件的数据，每行只含查询字段
     */
    DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy);

    /**
     * 以DataSet查询满足条件的数据，每行只含查询字段
     */
    DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters);

    /**
     * 以DataSet按排序查询满足条件的前top行数据，每行只含查询字段
     */
    DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters, String orderBy, int top);

    /**
     * 保存数据
     */
    Object[] save(DynamicObject[] dynamicObjects);

    /**
     * 查询第一条满足条件的数据，每行只含查询字段，无数据时返回null
     */
    DynamicObject queryOriginalOne(String selectFields, QFilter[] filters);

    /**
     * 按排序（可为null）查询满足条件的数据，每行只含查询字段
     */
    DynamicObjectCollection queryColl(String selectFields, QFilter[] filters, String orderBy);

    /**
     * 查询满足条件的数据（加载的数据，只含查询字段）
     */
    DynamicObject[] query(String selectFields, QFilter filter);

    /**
     * 按主键查询数据（加载的数据，只含查询字段，基础资料可按x.id取值），无数据时返回null
     */
    DynamicObject queryOne(String selectFields, Object pk);
}
