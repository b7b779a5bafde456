package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.IHRBaseDao;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;

/**
 * HR实体数据服务，一个实例对应一个实体
 *
 */
public class HRBaseServiceHelper {

    private final IHRBaseDao dao;

    public HRBaseServiceHelper(String entityName) {
        this.dao = HRBaseDaoFactory.getInstance(entityName);
    }

    /**
     * 查询第一条满足条件的数据（含全部字段），无数据时返回null
     */
    public DynamicObject queryOne(QFilter[] filters) {
        return loadOne(filters);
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
        return dao.loadOne(new QFilter[]{filter}) != null;
    }
}
