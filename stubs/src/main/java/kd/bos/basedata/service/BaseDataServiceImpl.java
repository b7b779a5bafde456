/*
 * Stand-in for the host platform's API (not the platform): the base-data service: which rows of a base entity organizations may use.
 */
package kd.bos.basedata.service;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class BaseDataServiceImpl {

    /**
     * The filter of the rows of the base entity that the organizations may use: for an entity controlled by
     * organizations (BaseDataServiceHelper.checkBaseDataCtrl), those created by one of them; null (no limit) for
     * another entity. The stand-in shares no base data between organizations, so the last flag changes nothing.
     */
    public QFilter getBaseDataFilter(String entityId, List<Long> orgIds, boolean includeShared) {
        return Boolean.TRUE.equals(BaseDataServiceHelper.checkBaseDataCtrl(entityId)) ? new QFilter("createorg", "in", orgIds) : null;
    }
}
