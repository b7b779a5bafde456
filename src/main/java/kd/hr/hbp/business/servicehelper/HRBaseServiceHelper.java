/*
 * Gives access to the data of one entity by wrapping the IHRBaseDao that the constructor fetches
 * for that entity name. Each method forwards to that DAO, adding only a pick of one row or the
 * wrapping of a filter in an array. There are two kinds of read: load-style calls return entity
 * objects with all or selected fields, and queryOriginal-style calls return plain rows that hold
 * only the selected fields. Single-row helpers take element 0 of the result and return null when
 * it is empty.
 */
package kd.hr.hbp.business.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.dao.IHRBaseDao;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;

/**
 * HR实体数据服务，一个实例对应一个实体
 *
 */
public class HRBaseServiceHelper {

    private final IHRBaseDao dao;

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.dao = HRBaseDaoFactory.getInstance(entityName);
        this.entityName = entityName;
    }

    /**
     * 实体的一条空数据（各属性为缺省值，未保存）
     */
    public DynamicObject generateEmptyDynamicObject() {
        // Built from entityName alone, without the DAO, so nothing is read or written.
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    /**
     * 查询第一条满足条件的数据（含全部字段），无数据时返回null
     */
    public DynamicObject queryOne(QFilter[] filters) {
        // Gives the same result as loadOne(filters).
        return loadOne(filters);
    }

    /**
     * 查询第一条满足条件的数据（加载的数据，只含查询字段），无数据时返回null
     */
    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        // Loads every match and keeps only the first, so a broad filter still reads all matching
        // rows.
        DynamicObject[] dynamicObjects = dao.load(selectFields, filters);
        return dynamicObjects.length == 0 ? null : dynamicObjects[0];
    }

    /**
     * 加载第一条满足条件的数据，条件为空数组时取第一条数据，无数据时返回null
     */
    public DynamicObject loadOne(QFilter[] filters) {
        return dao.loadOne(filters);
    }

    /**
     * 按主键加载数据（含分录），无数据时返回null
     */
    public DynamicObject loadOne(Object pk) {
        return dao.loadSingle(pk);
    }

    /**
     * 按主键加载数据（含分录），无数据时返回null
     */
    public DynamicObject loadSingle(Object pk) {
        return dao.loadSingle(pk);
    }

    /**
     * 是否存在满足条件的数据
     */
    public boolean isExists(QFilter filter) {
        // Wraps the single filter in an array so that both overloads share one check.
        return isExists(new QFilter[]{filter});
    }

    /**
     * 是否存在满足全部条件的数据
     */
    public boolean isExists(QFilter[] filters) {
        // Existence means the DAO found a first row; a null result means no data.
        return dao.loadOne(filters) != null;
    }

    /**
     * 按条件加载第一条数据，无数据时返回null
     */
    public DynamicObject loadOne(String selectFields, QFilter filter) {
        return loadOne(selectFields, new QFilter[]{filter});
    }

    /**
     * 按条件加载第一条数据，无数据时返回null
     */
    public DynamicObject loadOne(String selectFields, QFilter[] filters) {
        DynamicObject[] dynamicObjects = dao.load(selectFields, filters);
        return dynamicObjects.length == 0 ? null : dynamicObjects[0];
    }

    /**
     * 按主键加载数据，无数据时返回null
     */
    public DynamicObject loadOne(String selectFields, Object pk) {
        // Matches on the id field, e.g. pk 1001 becomes id = 1001, then reuses the first-row pick.
        return loadOne(selectFields, new QFilter("id", "=", pk));
    }

    /**
     * 加载满足条件的数据
     */
    public DynamicObject[] load(String selectFields, QFilter[] filters) {
        return dao.load(selectFields, filters);
    }

    /**
     * 按排序加载满足条件的数据
     */
    public DynamicObject[] load(String selectFields, QFilter[] filters, String orderBy) {
        return dao.load(selectFields, filters, orderBy);
    }

    /**
     * 加载满足条件的数据（含全部字段，基础资料、多选基础资料字段为引用的数据）
     */
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        // A null select list asks the DAO for every field.
        return dao.load(null, filters);
    }

    /**
     * 查询满足条件的数据（加载的数据，可按基础资料属性路径如org.name取值）
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return dao.load(selectFields, filters);
    }

    /**
     * 查询满足条件的数据，每行只含查询字段
     */
    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        // A null orderBy leaves the row order to the DAO.
        return dao.queryOriginalArray(selectFields, filters, null);
    }

    /**
     * 按排序查询满足条件的数据，每行只含查询字段
     */
    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBy) {
        return dao.queryOriginalArray(selectFields, filters, orderBy);
    }

    /**
     * 查询满足条件的数据，每行只含查询字段，字段名即查询时的写法（如employee.id）
     */
    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return dao.queryOriginalCollection(selectFields, filters);
    }

    /**
     * 按排序（如"hisversion desc"）查询满足条件的数据，每行只含查询字段
     */
    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        return dao.queryOriginalCollection(selectFields, filters, orderBy);
    }

    /**
     * 按主键查询一行数据，只含查询字段，无数据时返回null
     */
    public DynamicObject queryOriginalOne(String selectFields, Object pk) {
        // Filters on id = pk; an unknown pk gives null rather than an exception.
        DynamicObjectCollection rows = queryOriginalCollection(selectFields, new QFilter[]{new QFilter("id", "=", pk)});
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * 查询第一条满足条件的数据，只含查询字段，无数据时返回null
     */
    public DynamicObject queryOriginalOne(String selectFields, QFilter filter) {
        return queryOriginalOne(selectFields, new QFilter[]{filter});
    }

    /**
     * 查询第一条满足条件的数据，只含查询字段，无数据时返回null
     */
    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = queryOriginalCollection(selectFields, filters);
        // Takes row 0; if several rows match, the rest are discarded, in whatever order the DAO
        // returns them.
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * 以DataSet查询满足条件的数据，条件数组中的null被忽略
     */
    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
        return dao.queryDataSet(algoKey, selectFields, filters);
    }

    /**
     * 以DataSet按排序（如"startdate"）查询满足条件的前top行数据，每行只含查询字段
     */
    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters, String orderBy, int top) {
        // top limits the row count, e.g. top 1 with orderBy startdate gives only the row with the
        // earliest startdate.
        return dao.queryDataSet(algoKey, selectFields, filters, orderBy, top);
    }

    /**
     * 保存数据
     */
    public Object[] save(DynamicObject[] dynamicObjects) {
        // The DAO's return value is passed back unchanged.
        return dao.save(dynamicObjects);
    }
}
