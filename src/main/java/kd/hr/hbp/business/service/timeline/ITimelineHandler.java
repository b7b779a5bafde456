package kd.hr.hbp.business.service.timeline;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.domain.model.timeline.TimelineHandlerResult;

/**
 * 时间轴处理器：按时间段约束模式算出新增、修订或删除一段数据时，同一时间轴上其他时间段的切割与删除
 *
 */
public interface ITimelineHandler {

    /**
     * 新增时间段
     *
     * @param newData  新数据（startdate、enddate）
     * @param dataList 同一时间轴已有的时间段，按startdate升序
     * @param validate 是否把违反规则（日期为空、startdate晚于enddate）作为错误返回；否则不处理
     */
    TimelineHandlerResult add(DynamicObject newData, List<DynamicObject> dataList, boolean validate);

    /**
     * 修订时间段
     *
     * @param changedData 修订后的数据（带已保存数据的id）
     * @param dataList    同一时间轴已有的时间段（可含修订前的本数据），按startdate升序
     * @param validate    是否把违反规则作为错误返回；否则不处理
     */
    TimelineHandlerResult modify(DynamicObject changedData, List<DynamicObject> dataList, boolean validate);

    /**
     * 删除时间段
     *
     * @param id       要删除的数据id
     * @param dataList 同一时间轴已有的时间段（含要删除的数据），按startdate升序
     * @param validate 是否把违反规则作为错误返回（删除无须校验的规则）
     */
    TimelineHandlerResult delete(long id, List<DynamicObject> dataList, boolean validate);
}
