/*
 * For a version about to be saved, loads the other live versions of the same boid. Versions
 * starting on the same day are marked for discarding, and the end dates of the rest are recomputed
 * so the chain stays gapless and free of overlaps. getChangeTips then turns the result into one
 * line of user text per affected version. The saved version's own start date is seeded into the
 * set of start dates, so its neighbours are cut around it even though it is not in the query
 * result. All dates are truncated to the day before they are compared.
 */
package kd.hr.hbp.business.service.history.core;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.model.history.HisModelVersionChangeBo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 历史模型版本变更计算（不断档不重叠：同一业务主体的版本按生效日期bsed首尾相接，
 * 每个版本的失效日期bsled为下一个版本生效日期的前一天，最后一个版本失效日期为系统最大日期）。
 * 保存一个版本（变更、新增版本、修订版本）时：与它生效日期相同的其他版本被废弃，
 * 其余版本的失效日期按上述规则重算，与库中不同的即要调整。
 * 参与计算的是库中同一boid、iscurrentversion = false、数据状态不是临时或已废弃的版本（本版本除外）
 *
 */
public final class HisModelVersionChangeCalService {

    private static final HisModelVersionChangeCalService INSTANCE = new HisModelVersionChangeCalService();

    private HisModelVersionChangeCalService() {
    }

    public static HisModelVersionChangeCalService getInstance() {
        return INSTANCE;
    }

    /**
     * 计算版本变更
     *
     * @param dataEntity 要保存的版本数据（boid、bsed，从数据库加载的带id）
     * @return 被废弃和失效日期要调整的版本；没有生效日期或业务主体时没有变化
     */
    public HisModelVersionChangeBo calVersionChange(DynamicObject dataEntity) {
        HisModelVersionChangeBo changeBo = new HisModelVersionChangeBo();
        Date startDate = (Date) dataEntity.get("bsed");
        long boId = dataEntity.getLong("boid");
        // With no start date or a boid of 0 there is nothing to line up against. An empty result
        // is returned rather than null, so callers can always read its collections.
        if (startDate == null || boId == 0L) {
            return changeBo;
        }
        startDate = HRDateTimeUtils.truncateDate(startDate);
        String entityNumber = dataEntity.getDataEntityType().getName();
        // hisversion is selected only when the entity defines it, so the query names only existing
        // fields and versionName can read it later.
        String selectFields = dataEntity.getDataEntityType().getProperty("hisversion") == null
                ? "id, bsed, bsled" : "id, hisversion, bsed, bsled";
        // The id condition leaves out the stored row of the version being saved, so its old dates
        // do not take part in the calculation.
        QFilter[] filters = new QFilter[]{new QFilter("boid", "=", boId),
                new QFilter("iscurrentversion", "=", Boolean.FALSE),
                new QFilter("datastatus", "not in", new String[]{HisModelDataStatusEnum.TEMP.getStatus(),
                        HisModelDataStatusEnum.DISCARDED.getStatus()}),
                new QFilter("id", "!=", dataEntity.getLong("id"))};
        List<DynamicObject> keptVersions = new ArrayList<>();
        TreeSet<Date> startDates = new TreeSet<>();
        startDates.add(startDate);
        for (DynamicObject version : new HRBaseServiceHelper(entityNumber).queryOriginalCollection(selectFields, filters)) {
            Date versionStart = (Date) version.get("bsed");
            // Versions without a start date are skipped entirely: they are neither discarded nor
            // adjusted, and they add no start date.
            if (versionStart == null) {
                continue;
            }
            versionStart = HRDateTimeUtils.truncateDate(versionStart);
            // The same start day as the saved version means it is replaced, so it is discarded and
            // its start stays out of startDates.
            if (versionStart.equals(startDate)) {
                changeBo.getDiscardVersions().add(version);
            } else {
                keptVersions.add(version);
                startDates.add(versionStart);
            }
        }
        for (DynamicObject version : keptVersions) {
            // The end date is the day before the next start in the set. Example: kept versions
            // start Jan 1 and Mar 1 and the saved one starts Feb 1. The set is {Jan 1, Feb 1, Mar
            // 1}, so the Jan 1 version gets Jan 31 and the Mar 1 version, having no higher start,
            // gets the system maximum date.
            Date nextStart = startDates.higher(HRDateTimeUtils.truncateDate((Date) version.get("bsed")));
            Date endDate = nextStart == null ? HRDateTimeUtils.getSysMaxDate() : HRDateTimeUtils.addDay(nextStart, -1);
            Date oldEndDate = (Date) version.get("bsled");
            // A missing end date always counts as a change. The stored value is truncated before
            // comparing, so a difference only in time of day does not trigger an adjustment.
            if (oldEndDate == null || !HRDateTimeUtils.truncateDate(oldEndDate).equals(endDate)) {
                changeBo.getEndDateChanges().put(version, endDate);
            }
        }
        return changeBo;
    }

    /**
     * 组装提示信息：每个失效日期要调整的版本、每个被废弃的版本各一行
     *
     * @param changeBo 版本变更
     * @return 提示信息，没有变化时为空文本
     */
    public String getChangeTips(HisModelVersionChangeBo changeBo) {
        List<String> tips = new ArrayList<>();
        for (Map.Entry<DynamicObject, Date> change : changeBo.getEndDateChanges().entrySet()) {
            DynamicObject version = change.getKey();
            // The "from" date is the version's stored bsled, so the tip shows the value in the
            // database against the recomputed one.
            tips.add(String.format(ResManager.loadKDString("版本%1$s的失效日期将由%2$s调整为%3$s。",
                    "HisModelVersionChangeCalService_0", "hrmp-hbp-business"), versionName(version),
                    formatDate((Date) version.get("bsled")), formatDate(change.getValue())));
        }
        for (DynamicObject version : changeBo.getDiscardVersions()) {
            tips.add(String.format(ResManager.loadKDString("版本%1$s（%2$s至%3$s）将被废弃。",
                    "HisModelVersionChangeCalService_1", "hrmp-hbp-business"), versionName(version),
                    formatDate((Date) version.get("bsed")), formatDate((Date) version.get("bsled"))));
        }
        // Adjustment lines come before discard lines. An empty list joins to an empty string,
        // which is the no-change result.
        return String.join("\n", tips);
    }

    /**
     * 版本号，实体没有版本号或版本号为空时用版本id
     */
    private String versionName(DynamicObject version) {
        // The metadata check comes first so getString is only called on entities that have
        // hisversion.
        String hisVersion = version.getDataEntityType().getProperty("hisversion") == null
                ? null : version.getString("hisversion");
        return HRStringUtils.isEmpty(hisVersion) ? String.valueOf(version.getLong("id")) : hisVersion;
    }

    private String formatDate(Date date) {
        // A null date becomes an empty string, so versions without dates still produce a tip.
        return date == null ? "" : HRDateTimeUtils.formatDate(date);
    }
}
