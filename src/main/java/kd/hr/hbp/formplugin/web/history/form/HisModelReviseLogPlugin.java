/*
 * Shows the change-log history of one history-model record in a slide-out panel. A caller first
 * uses setSlideBill to ask the client to open the log page as a right-side slide panel. When the
 * client reports the panel is shown, customEvent reads the entity number and record id,
 * getReviseRecord queries the log entity and builds JSON entries with user name, avatar, operation
 * kind, time and log id, and that JSON is pushed into a custom control. A later showLogDetail
 * event opens one log entry's detail form in a new tab.
 */
package kd.hr.hbp.formplugin.web.history.form;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.log.utils.LogHandlerUtil;
import kd.hr.hbp.common.model.history.HisModelReviseLogBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 展示历史数据实例日志记录
 */
@SdkInternal
public final class HisModelReviseLogPlugin extends AbstractFormPlugin {

    /**
     * Sends the client one "setSlideBillFormId" action whose map carries the form to slide in, its
     * direction and style, its top offset and its CSS box style.
     */
    public static void setSlideBill(IClientViewProxy proxy) {
        Map<String, Object> map = new HashMap(1);
        map.put("direction", "right");
        map.put("formId", "hbp_reviselogpage");
        map.put("visualStyle", "newDesign");
        Map<String, Object> offset = new HashMap<>();
        // The 82-pixel top offset matches the "calc(100% - 82px)" height below, so the panel
        // starts 82px down and still reaches the bottom of the view.
        offset.put("top", 82);
        map.put("offsetInAllDC",offset);
        Map<String, Object> borderRadius = new HashMap<>();
        borderRadius.put("borderRadius","2px");
        borderRadius.put("boxShadow","0px 9px 24px 6px rgb(0 0 0 / 10%)");
        borderRadius.put("height","calc(100% - 82px)");
        map.put("style", borderRadius);
        proxy.addAction("setSlideBillFormId", map);
    }

    @Override
    public void customEvent(CustomEventArgs args) {
        String eventArgs = args.getEventArgs();
        if (HRStringUtils.isBlank(eventArgs)) {
            return;
        }
        // Blank event args are ignored above; otherwise the args are a JSON object whose keys
        // depend on the action.
        Map paramsMap = JSONObject.parseObject(eventArgs, Map.class);
        String actionKey = args.getKey();
        // This branch is chosen by the event key, while the detail branch below is chosen by the
        // event name.
        if ("afterShowSlideBill".equals(actionKey)) {
            Object paramsStr = paramsMap.get("params");
            if (Objects.isNull(paramsStr)) {
                return;
            }
            // The "params" value is itself a JSON string, so it is parsed a second time to reach
            // "entity" and "pkId".
            Map params = JSONObject.parseObject(paramsStr.toString(), Map.class);
            String entityNumber = (String) params.get("entity");
            // pkId goes through toString, so both a JSON number and a numeric string become a
            // Long; a missing pkId stays null, and getReviseRecord then returns an empty string.
            Long pkId = params.get("pkId") == null ? null : Long.valueOf(params.get("pkId").toString());
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            // The control always receives a string: either the {"hisModel": [...]} JSON or "" when
            // there is nothing to show.
            proxy.setEntryProperty("customcontrolap", "data", this.getReviseRecord(entityNumber, pkId));
        } else if ("showLogDetail".equals(args.getEventName())) {
            // A missing logId becomes the text "null", and Long.valueOf then throws
            // NumberFormatException.
            this.showReviseLog(Long.valueOf(String.valueOf(paramsMap.get("logId"))));
        }

    }

    /**
     * 获取历史数据变更记录
     * @param entityNumber 实体编码
     * @param pkId 业务单据或者时间轴ID
     * @return 变更记录列表
     */
    private String getReviseRecord(String entityNumber, Long pkId) {
        // Both the entity number and the record id must be present; otherwise no query runs and ""
        // is returned.
        if (!HRStringUtils.isBlank(entityNumber) && !HRStringUtils.isBlank(pkId)) {
            // Log rows are matched on the operated object's id and the entity number together,
            // because the same id can occur under different entities.
            DynamicObjectCollection collection = LogHandlerUtil.queryLog("hbp_hismodellog", "id,modifycontent,entitynumber,username,opname,opdate,userid,optype", new QFilter[]{new QFilter("opobjid", "=", pkId), new QFilter("entitynumber", "=", entityNumber)}, -1, 0);
            if (collection != null && !collection.isEmpty()) {
                List<HisModelReviseLogBo> logList = new ArrayList(16);
                Map<Long, String> userMap = Maps.newHashMapWithExpectedSize(collection.size());

                for (DynamicObject dy : collection) {
                    long userId = dy.getLong("userid");
                    String avatarPatch = (String)userMap.get(userId);
                    // The avatar is looked up in userMap first; if none is found there, the user
                    // service is asked for a one-element list holding just this user's id.
                    if (HRStringUtils.isBlank(avatarPatch)) {
                        avatarPatch = (String)this.getUserAvatarPath((List) Stream.of(dy.getLong("userid")).collect(Collectors.toList())).get(userId);
                    }

                    HisModelReviseLogBo bo = new HisModelReviseLogBo();
                    bo.setName(dy.getString("username"));
                    bo.setAvatar(avatarPatch);
                    String opName = dy.getString("opname");
                    String opType = dy.getString("optype");
                    // opname "new" takes precedence over optype, so a row with opname "new" and
                    // optype "change" is labeled as new; only rows with neither value are labeled
                    // as revisions.
                    if ("new".equals(opName)) {
                        bo.setOperateType(bo.getNew_str());
                    } else if ("change".equals(opType)) {
                        bo.setOperateType(bo.getChange_str());
                    } else {
                        bo.setOperateType(bo.getRevise_str());
                    }

                    bo.setOperateTime(dy.getDate("opdate"));
                    bo.setLogId(dy.getLong("id"));
                    logList.add(bo);
                }

                // The list is wrapped under the "hisModel" key, giving JSON such as
                // {"hisModel":[{...},{...}]} for the custom control.
                Map<String, List<HisModelReviseLogBo>> result = new HashMap();
                result.put("hisModel", logList);
                return JSONObject.toJSONString(result);
            } else {
                // A blank result here means the query found no log rows.
                return "";
            }
        } else {
            return "";
        }
    }


    /**
     * 展示历史数据时间轴日志的详情内容
     * @param pkId 日志ID
     */
    private void showReviseLog(Long pkId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hbp_timelinelogdetail");
        showParameter.setCustomParam("pkId", pkId);
        // The detail form is told which log entity the id belongs to, so it looks up pkId in
        // "hbp_hismodellog".
        showParameter.setCustomParam("entityNumber", "hbp_hismodellog");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }

    /**
     * 根据用户ID批量获取用户头像
     *
     * @param userIds 用户ID
     * @return 用户头像
     */
    public Map<Long, String> getUserAvatarPath(List<Long> userIds) {
        return UserServiceHelper.getUserAvatarPath(userIds, true);
    }

}
