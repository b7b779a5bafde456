/*
 * Helpers for timeline form plugins: one returns today's date, one loads an entity's timeline
 * configuration and throws when none exists, and two check a pending operation. When a check fails
 * it shows a tip on the view, cancels the operation through the event args and returns true, so
 * the caller can stop early. hasNoEntityConfig should run before logicKeyValIsNull, because the
 * latter walks the configuration's logic keys without checking them for null.
 */
package kd.hr.hbp.formplugin.web.timeline.util;

import com.google.common.collect.Lists;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.hr.hbp.business.service.timeline.ITimelineService;
import kd.hr.hbp.business.service.timeline.TimelineService;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class TimeLinePluginUtil {

    /**
     * 获取今天日期
     */
    public static Date getTodayDate(){
        Calendar calendar = Calendar.getInstance();
        // The current time goes through HRDateTimeUtils.truncateDate, so callers get today's date
        // rather than the current instant.
        return HRDateTimeUtils.truncateDate(calendar.getTime());
    }

    /**
     * 获取时间线实体配置
     */
    public static TimelineEntityConf getEntityConfig(String entityNumber){
        ITimelineService iTimeLineService = TimelineService.getInstance();
        TimelineEntityConf entityConfig = iTimeLineService.getEntityConfig(entityNumber);
        // A missing configuration becomes a business exception with a localized message, so
        // callers never receive null.
        if(entityConfig == null){
            throw new KDBizException(ResManager.loadKDString("当前实体未配置时间段约束模式或逻辑主键字段，请先完成配置。", "TimeLinePluginUtil_1", "hrmp-hbp-formplugin", new Object[0]));
        }
        return entityConfig;
    }

    /**
     * 没有时间线实体配置
     */
    public static boolean hasNoEntityConfig(TimelineEntityConf entityConfig, BeforeDoOperationEventArgs args, IFormView view){
        // A configuration that exists but lists no logic key fields fails just like a missing one.
        if (entityConfig == null || entityConfig.getLogicKey() == null || entityConfig.getLogicKey().isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("当前实体未配置时间段约束模式或逻辑主键字段，请先完成配置。","TimeLinePluginUtil_1", "hrmp-hbp-formplugin", new Object[0]));
            args.setCancel(true);
            return true;
        }
        return false;
    }

    /**
     * 逻辑键值为空
     */
    public static boolean logicKeyValIsNull(TimelineEntityConf entityConfig, BeforeDoOperationEventArgs args, IFormView view){
        // 记录为空字段名称，方便提示
        List<String> nullLogicKeys = Lists.newArrayListWithCapacity(10);
        for (String logicKey : entityConfig.getLogicKey()) {
            // 逻辑键值不能为空
            Object value = view.getModel().getValue(logicKey);
            // A value counts as empty when it is null, a Long equal to 0, or a String that
            // HRStringUtils reports as empty; values of any other type count as filled.
            if (value == null || ((value instanceof Long && (long)value == 0)) || (value instanceof String && HRStringUtils.isEmpty((String)value))) {
                nullLogicKeys.add(logicKey);
            }
        }

        if(!nullLogicKeys.isEmpty()){
            List<String> nullFieldNames = Lists.newArrayListWithCapacity(10);
            Map<String, IDataEntityProperty> allFields = view.getModel().getDataEntityType().getAllFields();
            for (String nullLogicKey : nullLogicKeys) {
                // Keys become display names from the model's entity type, so the message names
                // fields as the user sees them; two empty keys give "A,B" in the %s slot.
                nullFieldNames.add(allFields.get(nullLogicKey).getDisplayName().getLocaleValue());
            }
            view.showTipNotification(String.format(ResManager.loadKDString("%s字段值不能为空。", "TimeLinePluginUtil_2", "hrmp-hbp-formplugin", new Object[0]), String.join(",", nullFieldNames)));
            args.setCancel(true);
            return true;
        }
        return false;

    }
}
