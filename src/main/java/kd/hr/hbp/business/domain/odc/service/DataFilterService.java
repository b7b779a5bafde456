/*
 * Builds the id filters that limit the choices of job sequence, job grade and job level fields to
 * what the chosen position and job allow. The chosen ids come from FieldNameInfo, where 0 means
 * nothing chosen. Job ranges are fetched through getJobInfo and position ranges inside
 * rangeFilter, both through BizMserviceInvokeService, with one remote call each time they run. A
 * null filter means no restriction. The class also forwards the organisation design permission
 * query for a user to the HR permission service.
 */
package kd.hr.hbp.business.domain.odc.service;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.odc.DimValueResultDTO;
import kd.hr.hbp.common.odc.FieldNameInfo;

/**
 * 任职资格相关字段的选择范围：按字段配置中已选的岗位、任职资格及序列取可选数据的过滤条件；用户的组织设计权限
 *
 */
public final class DataFilterService {

    private static final DataFilterService INSTANCE = new DataFilterService();

    private DataFilterService() {
    }

    public static DataFilterService getInstance() {
        return INSTANCE;
    }

    /**
     * 职等通用序列：已选任职资格的职等通用序列；未选任职资格或其没有该序列时为null（不过滤）
     */
    public QFilter getQFilterWithJobGradeScm(FieldNameInfo fieldNameInfo) {
        Map<String, Object> jobInfo = getJobInfo(fieldNameInfo);
        // jobgradeScmid may be a reference object or a plain id; idOf turns a missing or zero id
        // into an empty list, which idIn turns into null.
        return jobInfo == null ? null : idIn(idOf(jobInfo.get("jobgradeScmid")));
    }

    /**
     * 职级通用序列：已选任职资格的职级通用序列；未选任职资格或其没有该序列时为null（不过滤）
     */
    public QFilter getQFilterWithJobLevelScm(FieldNameInfo fieldNameInfo) {
        Map<String, Object> jobInfo = getJobInfo(fieldNameInfo);
        return jobInfo == null ? null : idIn(idOf(jobInfo.get("joblevelScmid")));
    }

    /**
     * 岗位序列：已选任职资格的岗位序列；未选任职资格或其没有序列时为null（不过滤）
     */
    public QFilter getQFilterWithJobScm(FieldNameInfo fieldNameInfo) {
        Map<String, Object> jobInfo = getJobInfo(fieldNameInfo);
        if (jobInfo == null || !(jobInfo.get("jobscms") instanceof Collection)) {
            return null;
        }
        // Each row of jobscms is a multi-select row whose referenced id is read through
        // fbasedataid.id; an empty collection gives null.
        return idIn(((Collection<?>) jobInfo.get("jobscms")).stream()
                .map(row -> ((DynamicObject) row).getLong("fbasedataid.id")).collect(Collectors.toList()));
    }

    /**
     * 职等：已选岗位的职等范围（没有时取已选任职资格的职等范围），并属于已选的职等通用序列；都未选时为null
     */
    public QFilter getQFilterWithJobGrade(FieldNameInfo fieldNameInfo) {
        return rangeFilter(fieldNameInfo, "jobGradeData", "jobgradeRanges", "jobgradescm",
                fieldNameInfo.getJobGradeScmFieldName());
    }

    /**
     * 职级：已选岗位的职级范围（没有时取已选任职资格的职级范围），并属于已选的职级通用序列；都未选时为null
     */
    public QFilter getQFilterWithJobLevel(FieldNameInfo fieldNameInfo) {
        return rangeFilter(fieldNameInfo, "jobLevelData", "joblevelRanges", "joblevelscm",
                fieldNameInfo.getJobLevelScmFieldName());
    }

    /**
     * 用户在实体上的组织设计权限（HR权限服务的维度权限，含下级组织）
     *
     * @param entityNum 实体标识
     * @param appId     应用
     * @param userId    用户id
     * @return 权限结果，服务没有结果时为null
     */
    public DimValueResultDTO getOrgDesignPerm(String entityNum, String appId, long userId) {
        return (DimValueResultDTO) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService",
                "getDimValueWithSub", new Object[]{userId, appId, entityNum, "47150e89000000ac"});
    }

    @SuppressWarnings("unchecked")
    private QFilter rangeFilter(FieldNameInfo fieldNameInfo, String positionKey, String jobKey, String scmProp,
            String scmFieldName) {
        List<Object> range = Collections.emptyList();
        // Position ranges take precedence: job ranges are used only when the position gives none,
        // or no position is chosen.
        long positionId = fieldNameInfo.getFieldValue(fieldNameInfo.getPositionFieldName());
        if (positionId != 0) {
            Map<Long, Object> positionInfos = BizMserviceInvokeService.getInstance()
                    .queryJobLevelAndJobGradeByPositionIds(Collections.singletonList(positionId));
            Map<String, Object> positionInfo = positionInfos == null ? null : (Map<String, Object>) positionInfos.get(positionId);
            if (positionInfo != null && positionInfo.get(positionKey) != null) {
                range = (List<Object>) positionInfo.get(positionKey);
            }
        }
        Map<String, Object> jobInfo = getJobInfo(fieldNameInfo);
        // getJobInfo runs even when the position already gave a range, so a chosen job means one
        // more remote call here.
        if (range.isEmpty() && jobInfo != null && jobInfo.get(jobKey) != null) {
            range = (List<Object>) jobInfo.get(jobKey);
        }
        // Example: position 100 with grade rows of ids 1 and 2 and a chosen grade sequence 7 gives
        // id in (1, 2) and jobgradescm.fbasedataid = 7; with no range only the sequence condition
        // remains, and with neither the result is null.
        QFilter filter = idIn(range.stream().map(row -> ((DynamicObject) row).getLong("id")).collect(Collectors.toList()));
        long scmId = fieldNameInfo.getFieldValue(scmFieldName);
        if (scmId == 0) {
            return filter;
        }
        // scmProp names the multi-select sequence property on the grade or level entity, which is
        // compared through its fbasedataid.
        QFilter scmFilter = new QFilter(scmProp + ".fbasedataid", "=", scmId);
        return filter == null ? scmFilter : filter.and(scmFilter);
    }

    /**
     * 已选任职资格的职等、职级范围信息，未选时为null
     */
    private Map<String, Object> getJobInfo(FieldNameInfo fieldNameInfo) {
        long jobId = fieldNameInfo.getFieldValue(fieldNameInfo.getJobFieldName());
        if (jobId == 0) {
            return null;
        }
        Map<Long, Map<String, Object>> jobInfos = BizMserviceInvokeService.getInstance()
                .getJobLevelGradeRangeInfoByJobIds(Collections.singletonList(jobId));
        // The map is looked up with the boxed job id, so it must be keyed by Long.
        return jobInfos == null ? null : jobInfos.get(jobId);
    }

    private static List<Long> idOf(Object id) {
        if (id == null) {
            return Collections.emptyList();
        }
        // Anything other than a reference is parsed from its text, so a non-numeric value throws
        // NumberFormatException; an id of 0 counts as unset.
        long value = id instanceof DynamicObject ? ((DynamicObject) id).getLong("id") : Long.parseLong(id.toString());
        return value == 0 ? Collections.emptyList() : Collections.singletonList(value);
    }

    private static QFilter idIn(List<Long> ids) {
        return ids.isEmpty() ? null : new QFilter("id", "in", ids);
    }
}
