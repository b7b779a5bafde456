/*
 * Static helpers that copy fields from current-version records onto all of their historical
 * versions. Each one uses the current records' ids as the boid of the history rows, loads the rows
 * with iscurrentversion false, copies the values from the matching current record, and saves all
 * of them in one call. The entity is taken from the first record, so the array must be non-empty
 * and hold records of one entity.
 */
package kd.hr.hbp.formplugin.web.history.util;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.sdk.annotation.SdkInternal;

/**
 * @Description 业务主体数据处理工具类
 */
@SdkInternal
public class HisHandleBuUtil implements HisModelConstants {

    /**
     * 将当前版本的控制策略同步到同业务主体的全部历史版本数据
     *
     * @param dataCol 当前版本数据集合
     */
    public static void modifyCtrlStrategyForAllVersion(DynamicObject[] dataCol) {
        // Each current record's id is matched against the boid of the history rows.
        Set<Object> ids = Arrays.stream(dataCol).map(dy -> dy.get("id")).collect(Collectors.toSet());
        HRBaseServiceHelper helper = new HRBaseServiceHelper(dataCol[0].getDataEntityType().getName());
        QFilter[] qFilter = {new QFilter("boid", "in", ids), new QFilter("iscurrentversion", "=", Boolean.FALSE)};
        DynamicObject[] hisDataCol = helper.load("boid, ctrlstrategy", qFilter);
        if (hisDataCol.length == 0) {
            return;
        }
        // Collectors.toMap throws on duplicate keys, so dataCol must not hold the same id twice.
        Map<Object, DynamicObject> currentDataMap = Arrays.stream(dataCol).collect(Collectors.toMap(data -> data.get("id"), data -> data));
        Arrays.stream(hisDataCol).forEach(data -> {
            DynamicObject currentData = currentDataMap.get(data.get("boid"));
            data.set("ctrlstrategy", currentData.get("ctrlstrategy"));
        });
        // Only history rows are saved here. The current records in dataCol are not written by this
        // method.
        helper.save(hisDataCol);
    }

    /**
     * 将当前版本的组织同步到历史版本的组织和创建组织中。
     * @param dataCol 数据集合
     */
    public static void modifyCreateBuForAllVersion(DynamicObject[] dataCol) {
        String entityNum = dataCol[0].getDataEntityType().getName();
        Set<Object> ids = Arrays.stream(dataCol).map(dy -> dy.get("id")).collect(Collectors.toSet());
        QFilter[] qFilter = {new QFilter("boid", "in", ids), new QFilter("iscurrentversion", "=", Boolean.FALSE)};
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNum);
        DynamicObject[] hisDataCol = helper.load("boid, org, createorg", qFilter);
        if (hisDataCol.length == 0) {
            return;
        }
        Map<Object, DynamicObject> currentDataMap = Arrays.stream(dataCol).collect(Collectors.toMap(data -> data.get("id"), data -> data));
        Arrays.stream(hisDataCol).forEach(data -> {
            DynamicObject currentData = currentDataMap.get(data.get("boid"));
            // The creating org of history rows is set to the current record's org, not to its
            // createorg.
            data.set("createorg", currentData.get("org"));
            data.set("org", currentData.get("org"));
        });
        helper.save(hisDataCol);
    }
}
