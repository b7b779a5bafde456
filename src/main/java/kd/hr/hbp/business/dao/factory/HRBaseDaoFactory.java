/*
 * Creates a new HRBaseDaoImpl for the given entity on every call; nothing is cached or shared
 * between callers.
 */
package kd.hr.hbp.business.dao.factory;

import kd.hr.hbp.business.dao.IHRBaseDao;
import kd.hr.hbp.business.dao.impl.HRBaseDaoImpl;

/**
 * HR实体数据访问对象工厂
 *
 */
public final class HRBaseDaoFactory {

    private HRBaseDaoFactory() {
    }

    public static IHRBaseDao getInstance(String entityName) {
        return new HRBaseDaoImpl(entityName);
    }
}
