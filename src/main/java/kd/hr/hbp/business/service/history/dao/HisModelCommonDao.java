/*
 * Static queries on history-model entities keyed by the business object id. The temp-version
 * lookups share queryTempVersions, which filters on boid, non-current rows and TEMP status;
 * callers choose only the fields. The single-row lookups read the current data row by primary key,
 * because on that row the id equals the boid.
 */
package kd.hr.hbp.business.service.history.dao;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;

/**
 * 历史模型通用查询。
 * 历史模型实体的数据：每个业务主体一行当前版本数据（iscurrentversion = true，id即boid），
 * 及若干版本数据（iscurrentversion = false，boid为当前版本数据的id，datastatus为HisModelDataStatusEnum的取值）
 *
 */
public final class HisModelCommonDao {

    private HisModelCommonDao() {
    }

    /**
     * 查询当前业务主体下的临时版本id
     *
     * @param entityNumber 实体标识
     * @param boId         业务主体id
     */
    public static List<Long> getTempVersionIds(String entityNumber, Long boId) {
        // Only the id is selected and the rows are reduced to a list, which is empty when the
        // business object has no temp versions.
        return queryTempVersions(entityNumber, boId, "id").stream().map(row -> row.getLong("id"))
                .collect(Collectors.toList());
    }

    /**
     * 查询当前业务主体下的临时版本：id、number、name、bsed、bsled、modifier、modifytime
     *
     * @param entityNumber 实体标识
     * @param boId         业务主体id
     */
    public static DynamicObjectCollection queryAllTempVersions(String entityNumber, Long boId) {
        return queryTempVersions(entityNumber, boId, "id, number, name, bsed, bsled, modifier, modifytime");
    }

    /**
     * 查询业务数据（id = boId）的有效性enable，没有数据时返回null
     */
    public static String queryBoEnable(String entityNumber, Long boId) {
        // Reads one row by primary key; the current row's id is the boid, so this returns the
        // business object's own enable value.
        DynamicObject bo = new HRBaseServiceHelper(entityNumber).queryOriginalOne("enable", boId);
        return bo == null ? null : bo.getString("enable");
    }

    /**
     * 查询当前数据（id = boId）的生效日期bsed，没有数据时返回null
     */
    public static Date queryBoStartDate(String entityNumber, Long boId) {
        // Same primary-key lookup as above; the raw value is cast, so bsed is returned with its
        // time part as stored.
        DynamicObject bo = new HRBaseServiceHelper(entityNumber).queryOriginalOne("bsed", boId);
        return bo == null ? null : (Date) bo.get("bsed");
    }

    /**
     * selectFields is one comma-separated field list passed straight to the query. The filters
     * exclude current and non-temporary rows.
     */
    private static DynamicObjectCollection queryTempVersions(String entityNumber, Long boId, String selectFields) {
        QFilter[] filters = new QFilter[]{new QFilter("boid", "=", boId),
                new QFilter("iscurrentversion", "=", Boolean.FALSE),
                new QFilter("datastatus", "=", HisModelDataStatusEnum.TEMP.getStatus())};
        return new HRBaseServiceHelper(entityNumber).queryOriginalCollection(selectFields, filters);
    }
}
