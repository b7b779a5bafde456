package kd.hr.hbp.business.dao.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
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
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entityName, null, filters);
        return dynamicObjects.length == 0 ? null : dynamicObjects[0];
    }

    @Override
    public DynamicObject loadSingle(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }
}
