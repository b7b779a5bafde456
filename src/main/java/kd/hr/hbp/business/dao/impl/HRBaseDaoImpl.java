/*
 * Implements the data access operations for one entity, fixed at construction, by delegating to
 * the platform helpers. BusinessDataServiceHelper serves loaded objects, QueryServiceHelper serves
 * flat query rows and data sets, and SaveServiceHelper saves. The instance holds only the entity
 * name, so it can be reused for any number of calls on that entity.
 */
package kd.hr.hbp.business.dao.impl;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.hr.hbp.business.dao.IHRBaseDao;

/**
 * 基于平台数据服务的HR实体数据访问实现
 *
 */
public class HRBaseDaoImpl implements IHRBaseDao {

    private final String entityName;

    public HRBaseDaoImpl(String entityName) {
        this.entityName = entityName;
    }

    @Override
    public DynamicObject loadOne(QFilter[] filters) {
        // A null field list loads every field; all matching rows are loaded before the first one
        // is taken.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entityName, null, filters);
        return dynamicObjects.length == 0 ? null : dynamicObjects[0];
    }

    @Override
    public DynamicObject loadSingle(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    @Override
    public DynamicObject[] load(String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectFields, filters);
    }

    @Override
    public DynamicObject[] load(String selectFields, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(entityName, selectFields, filters, orderBy);
    }

    @Override
    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.query(entityName, selectFields, filters, orderBy).toArray(new DynamicObject[0]);
    }

    @Override
    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(entityName, selectFields, filters);
    }

    @Override
    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.query(entityName, selectFields, filters, orderBy);
    }

    @Override
    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, null);
    }

    @Override
    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters, String orderBy, int top) {
        // The query reads every matching row, and top is applied afterwards in memory; a negative
        // top makes Stream.limit throw IllegalArgumentException.
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, selectFields, filters, orderBy);
        // Column names are the select fields split at commas and trimmed, so "id, name" gives
        // columns id and name; each must be readable from the query row under exactly that name.
        String[] fields = Arrays.stream(selectFields.split(",")).map(String::trim).toArray(String[]::new);
        List<Object[]> values = rows.stream().limit(top).map(row -> Arrays.stream(fields).map(row::get).toArray())
                .collect(Collectors.toList());
        // The rows are rebuilt as a new data set under the given algo key, with one Field per
        // column in select order.
        return Algo.create(algoKey).createDataSet(values,
                new RowMeta(Arrays.stream(fields).map(Field::new).toArray(Field[]::new)));
    }

    @Override
    public Object[] save(DynamicObject[] dynamicObjects) {
        return SaveServiceHelper.save(dynamicObjects);
    }

    @Override
    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, selectFields, filters);
        // All matching rows are read, and the first one in query order is returned.
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public DynamicObjectCollection queryColl(String selectFields, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.query(entityName, selectFields, filters, orderBy);
    }

    @Override
    public DynamicObject[] query(String selectFields, QFilter filter) {
        // The single filter is wrapped into an array; the result holds loaded objects limited to
        // the selected fields.
        return BusinessDataServiceHelper.load(entityName, selectFields, new QFilter[]{filter});
    }

    @Override
    public DynamicObject queryOne(String selectFields, Object pk) {
        // Unlike loadSingle, the lookup goes through an id filter, so only the selected fields are
        // loaded.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entityName, selectFields, new QFilter[]{new QFilter("id", "=", pk)});
        return dynamicObjects.length == 0 ? null : dynamicObjects[0];
    }
}
