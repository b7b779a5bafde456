/*
 * Turns the fixed HR common cloud numbers into cloud ids, returned in the order of
 * HR_COMMON_CLOUD_NUMBERS; HRAppServiceHelper uses these ids to find HR apps.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * HR业务云服务
 *
 */
public final class HRCloudServiceHelper {

    /**
     * HR通用业务云的编码，按HR的排序
     */
    private static final List<String> HR_COMMON_CLOUD_NUMBERS = Arrays.asList("HR", "HRMP");

    private HRCloudServiceHelper() {
    }

    /**
     * HR通用业务云的id，按HR的排序
     *
     * @return 可修改的列表
     */
    public static List<String> getAllHRCommonCloudIdsSort() {
        // toMap throws IllegalStateException if two rows share a number. The map has no order,
        // which the loop below restores.
        Map<String, String> idByNumber = QueryServiceHelper.query("bos_devportal_bizcloud", "id,number",
                new QFilter[]{new QFilter("number", "in", HR_COMMON_CLOUD_NUMBERS)}).stream()
                .collect(Collectors.toMap(cloud -> cloud.getString("number"), cloud -> cloud.getString("id")));
        List<String> cloudIds = new ArrayList<>(HR_COMMON_CLOUD_NUMBERS.size());
        // Numbers with no matching cloud are skipped, e.g. if only HRMP exists, the result holds
        // just its id; if neither is found, the list is empty.
        for (String number : HR_COMMON_CLOUD_NUMBERS) {
            if (idByNumber.containsKey(number)) {
                cloudIds.add(idByNumber.get(number));
            }
        }
        return cloudIds;
    }
}
