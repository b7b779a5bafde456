/*
 * Wraps three remote service calls behind one shared instance. Each method passes its arguments as
 * a one-element array to HRMServiceHelper.invokeHRMPService, with a fixed application and service
 * name, and casts the returned object to the declared type. Position data comes from the hbpm
 * service and job data from the hbjm service.
 */
package kd.hr.hbp.business.domain.odc.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

/**
 * 岗位、任职资格数据的微服务调用：岗位来自岗位管理（hbpm），任职资格来自职位管理（hbjm）
 *
 */
public final class BizMserviceInvokeService {

    private static final BizMserviceInvokeService INSTANCE = new BizMserviceInvokeService();

    private static final String POSITION_APP = "hbpm";

    private static final String POSITION_SERVICE = "IHBPMPositionService";

    private static final String JOB_APP = "hbjm";

    private static final String JOB_SERVICE = "IHBJMJobService";

    private BizMserviceInvokeService() {
    }

    public static BizMserviceInvokeService getInstance() {
        return INSTANCE;
    }

    /**
     * 岗位的信息：isstandardpos、adminorg、org、job、jobscm、joblevelscm、jobgradescm
     *
     * @param positionId 岗位id
     * @return 岗位，不存在时为null
     */
    public DynamicObject getHrPositionSingle(long positionId) {
        // A result that is not a DynamicObject makes the cast throw ClassCastException; a null
        // result is passed through as null.
        return (DynamicObject) HRMServiceHelper.invokeHRMPService(POSITION_APP, POSITION_SERVICE,
                "getHrPositionSingle", new Object[]{positionId});
    }

    /**
     * 任职资格的职等、职级范围：按任职资格id，值含createOrg、jobscms、joblevelScmid、jobgradeScmid、
     * jobgradeRanges、joblevelRanges
     *
     * @param jobIds 任职资格id
     */
    @SuppressWarnings("unchecked")
    public Map<Long, Map<String, Object>> getJobLevelGradeRangeInfoByJobIds(List<Long> jobIds) {
        // The cast is unchecked, so map keys and values are not verified here; a key that is not a
        // Long will not be found by a lookup with a Long id.
        return (Map<Long, Map<String, Object>>) HRMServiceHelper.invokeHRMPService(JOB_APP, JOB_SERVICE,
                "getJobLevelGradeRangeInfoByJobIds", new Object[]{jobIds});
    }

    /**
     * 岗位的职等、职级：按岗位id，值为含jobGradeData、jobLevelData的Map
     *
     * @param positionIds 岗位id
     */
    @SuppressWarnings("unchecked")
    public Map<Long, Object> queryJobLevelAndJobGradeByPositionIds(List<Long> positionIds) {
        return (Map<Long, Object>) HRMServiceHelper.invokeHRMPService(POSITION_APP, POSITION_SERVICE,
                "queryJobLevelAndJobGradeByPositionIds", new Object[]{positionIds});
    }
}
