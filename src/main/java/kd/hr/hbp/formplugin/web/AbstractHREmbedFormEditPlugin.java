/*
 * Coordinates a parent bill form with the embedded child forms it hosts. As each embedded form is
 * about to show, it gets a page id and the parent's status. Its form id and page id are then
 * recorded in a JSON map kept in the page cache, so the mapping survives across requests. That map
 * drives the rest: parent field changes are pushed to every child page, configured operations
 * serialize each child's data into an operation option, and successful save-type operations switch
 * every child to view status. Child views are looked up by page id with bounded retries because
 * they may not be ready yet.
 */
package kd.hr.hbp.formplugin.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.embedform.BeforeShowEmbedFormEvent;
import kd.bos.form.control.embedform.EmbedForm;
import kd.bos.form.control.embedform.EmbedFormListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.web.DispatchServiceHelper;
import kd.hr.hbp.business.util.hpfs.chgrecord.serialization.CustomDynamicObjectJsonSerializer;
import kd.hr.hbp.common.util.HRStringUtils;

public abstract class AbstractHREmbedFormEditPlugin extends HRCoreBaseBillEdit
        implements EmbedFormListener {

    private static final Log LOG = LogFactory.getLog(AbstractHREmbedFormEditPlugin.class);

    /**
     * Operation option variable that beforeDoOperation fills with JSON. The JSON is a map keyed by
     * child form id, and each value is a list of serialized data entities.
     */
    protected static final String OPTION_KEY_EMBED_DATA = "embed_data";

    // 使用PageCache持久化子页面映射（跨请求不丢失）
    private static final String CACHE_KEY_EMBED_PAGES = "embed_page_map";

    // ========== 需要子类实现的方法 ==========

    protected abstract List<String> getEmbedFormKeys();

    @Deprecated
    protected List<String> getNotifyFieldKeys() {
        return Collections.emptyList();
    }

    /**
     * 子页面数据采集完成、写入操作参数前的钩子方法，子类可重写以调整采集到的子页面数据
     */
    protected void onBeforeCollectEmbedData(Map<String, List<String>> embedData) {
    }

    // ========== 可选重写 ==========

    protected List<String> getEmbedOperateKeys() {
        // Only operations whose key is in this list trigger child data collection in
        // beforeDoOperation; by default that is save alone.
        return Collections.singletonList("save");
    }

    /**
     * Embed controls whose key is returned here have their display cancelled in
     * beforeShowEmbedForm, so they are never registered in the page map and never notified,
     * collected or status-synced.
     */
    protected List<String> getSkipEmbedFormKeys() {
        return Collections.emptyList();
    }

    // ========== 持久化子页面映射 ==========

    protected Map<String, String> getEmbedPageMap() {
        // The map is parsed again from the page cache on every call, so changes a caller makes are
        // lost unless written back through saveEmbedPageMap.
        String json = getPageCache().get(CACHE_KEY_EMBED_PAGES);
        if (HRStringUtils.isEmpty(json)) {
            return new HashMap<>();
        }
        Map<String, String> map = JSON.parseObject(json,
                new TypeReference<Map<String, String>>() {
                }, new Feature[0]);
        // A null parse result is replaced by an empty map, so callers can iterate and put without
        // null checks.
        return map != null ? map : new HashMap<>();
    }

    private void saveEmbedPageMap(Map<String, String> map) {
        // Replaces the whole cached entry with the serialized map.
        getPageCache().put(CACHE_KEY_EMBED_PAGES, JSON.toJSONString(map));
    }

    protected void registerSubPage(String formId, String pageId) {
        // Read, modify, write: registering the same form id again replaces the earlier page id, so
        // each child form id maps to exactly one page.
        Map<String, String> map = getEmbedPageMap();
        map.put(formId, pageId);
        saveEmbedPageMap(map);
    }

    // ========== EmbedFormListener ==========

    @Override
    public void beforeShowEmbedForm(BeforeShowEmbedFormEvent event) {
        EmbedForm embedForm = (EmbedForm) event.getSource();
        String key = embedForm.getKey();

        List<String> skipKeys = getSkipEmbedFormKeys();
        if (skipKeys.contains(key)) {
            event.setCancel(true);
            LOG.info("跳过子页面加载: key={}", key);
            return;
        }

        // The default child page id is the parent page id, a dot and the control key; for example,
        // parent page p1 with control key card1 gives p1.card1. A page id already set on the show
        // parameter takes precedence and is the one registered.
        String subPageId = getView().getPageId() + "." + key;
        // Without a show parameter there is nothing to configure or register, so the embed is
        // cancelled.
        if (event.getShowParameter() == null) {
            event.setCancel(true);
            return;
        }
        if (event.getShowParameter().getPageId() == null) {
            event.getShowParameter().setPageId(subPageId);
        } else {
            subPageId = event.getShowParameter().getPageId();
        }

        // The child opens in the same status and status value as the parent, so an editable parent
        // shows editable children.
        event.getShowParameter().setStatus(getView().getFormShowParameter().getStatus());
        event.getShowParameter()
                .setStatusValue(getView().getFormShowParameter().getStatusValue());

        // The map is keyed by the child's form id, not the control key, so two embed controls
        // showing the same form id keep only the last page id.
        String formId = event.getShowParameter().getFormId();
        // 通过PageCache持久化子页面映射（跨请求不丢失）
        registerSubPage(formId, subPageId);
        LOG.info("注册子页面: formId={}, pageId={}", formId, subPageId);
    }

    // ========== PropertyChanged 通知子页面 ==========

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first entry of the change set is forwarded; an empty or null change set sends
        // nothing.
        if (changeSet == null || changeSet.length == 0 || changeSet[0] == null) {
            return;
        }
        String fieldKey = e.getProperty().getName();
        Object newValue = changeSet[0].getNewValue();
        notifySubPages(fieldKey, newValue);
    }

    // ========== BeforeDoOperation/AfterDoOperation 数据采集 ==========

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // Operations not listed in getEmbedOperateKeys pass through with no embed data attached.
        if (!getEmbedOperateKeys().contains(operate.getOperateKey())) {
            return;
        }
        // Collection runs before the hook, so subclasses can add, remove or alter entries. If the
        // result is empty, no option is set at all and the operation sees no embed_data variable.
        Map<String, List<String>> embedData = collectEmbedData();
        onBeforeCollectEmbedData(embedData);
        if (!embedData.isEmpty()) {
            String embedDataJson = JSON.toJSONString(embedData);
            operate.getOption().setVariableValue(OPTION_KEY_EMBED_DATA, embedDataJson);
            LOG.info("embed_data已组装，实体数量={}", embedData.size());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult result = args.getOperationResult();

        // This fixed list does not depend on getEmbedOperateKeys. A null or failed result leaves
        // the children's status unchanged.
        if (result != null && result.isSuccess()
                && (HRStringUtils.equals("save", operateKey)
                || HRStringUtils.equals("submit", operateKey)
                || HRStringUtils.equals("unsubmit", operateKey)
                || HRStringUtils.equals("submiteffect", operateKey)
                || HRStringUtils.equals("discard", operateKey))) {
            syncEmbedPageStatus(OperationStatus.VIEW);
        }
    }

    // ========== Private helpers ==========

    private void notifySubPages(String fieldKey, Object newValue) {
        Map<String, String> pageMap = getEmbedPageMap();
        // With no registered children there is nothing to notify.
        if (pageMap.isEmpty()) {
            return;
        }

        Map<String, Object> params = new HashMap<>(16);
        params.put("fieldKey", fieldKey);
        params.put("newValue", newValue);
        params.put("entityId", getView().getEntityId());

        for (Map.Entry<String, String> entry : pageMap.entrySet()) {
            String formId = entry.getKey();
            String pageId = entry.getValue();
            // The child view is fetched without plugins only to read its show parameter. A child
            // whose view can't be found is skipped with a warning and stays in the map.
            IFormView embedView = getView().getViewNoPlugin(pageId);
            if (embedView == null) {
                LOG.warn("找不到子页面view, formId={}, pageId={}", formId, pageId);
                continue;
            }

            // 解析子页面所属AppId，获取失败则跳过该子页面
            String subPageFormId = embedView.getFormShowParameter().getFormId();
            String subPageOriAppId = resolveSubPageAppId(embedView, subPageFormId);
            if (HRStringUtils.isEmpty(subPageOriAppId)) {
                LOG.warn("无法获取子页面所属AppId，跳过通知: formId={}, pageId={}",
                        subPageFormId, pageId);
                continue;
            }
            // Calls invokeAction on the FormService of the child's own app. It passes the child
            // page id and a clientCallBack action named parentpagechanged carrying fieldKey,
            // newValue and the parent entity id. A parentpageupdateview callback addressed to the
            // same page is then queued on the parent view.
            DispatchServiceHelper.invokeBOSServiceByAppId(subPageOriAppId,
                    "FormService",
                    "invokeAction",
                    new Object[]{pageId, "",
                            "clientCallBack",
                            new Object[]{"parentpagechanged", params},
                            new ArrayList<String>()});
            // 强制子页面刷新视图
            sendClientCallbackTo(getView(), "parentpageupdateview", pageId, 0);
        }
    }

    /**
     * 解析子页面所属AppId，按优先级尝试三种方式：
     * 1. ShowParameter自定义参数ServiceAppId
     * 2. FormConfig元数据AppId
     * 3. EntityMetadataCache.getBizAppNumber（通过表单实体ID反查AppId）
     */
    private String resolveSubPageAppId(IFormView embedView, String subPageFormId) {
        // 方式1：从ShowParameter自定义参数获取
        String appId = (String) embedView.getFormShowParameter()
                .getCustomParam("ServiceAppId");
        if (HRStringUtils.isNotEmpty(appId)) {
            return appId;
        }
        // 方式2：从元数据配置获取
        appId = FormMetadataCache.getFormConfig(subPageFormId).getAppId();
        // The first non-empty source wins. The entity metadata lookup is returned as is, so it may
        // be empty, and notifySubPages then skips that child.
        if (HRStringUtils.isNotEmpty(appId)) {
            return appId;
        }
        // 方式3：通过表单实体ID查询AppId
        return EntityMetadataCache.getBizAppNumber(subPageFormId);
    }

    /**
     * Queues one sendDynamicFormAction on the given view's client proxy, addressed to pageId
     * rather than to that view's own page. This lets the parent's client proxy carry a callback
     * for a child page.
     */
    private void sendClientCallbackTo(IFormView formView, String callbackName,
                                      String pageId, int duration) {
        IClientViewProxy service = formView.getService(IClientViewProxy.class);
        final Map<String, Object> arg = new HashMap<>(3);
        arg.put("pageId", pageId);
        final List<Map<String, Object>> acts = new ArrayList<>(1);
        final Map<String, Object> item = new HashMap<>(8);
        acts.add(item);
        final List<Map<String, Object>> params = new ArrayList<>(1);
        // The resulting argument has the shape {pageId, actions:[{a:addClientCallBack,
        // p:[{duration, name}]}]}.
        item.put("a", "addClientCallBack");
        item.put("p", params);
        final Map<String, Object> itemParam = new HashMap<>(8);
        params.add(itemParam);
        itemParam.put("duration", duration);
        itemParam.put("name", callbackName);
        arg.put("actions", acts);
        service.addAction("sendDynamicFormAction", arg);
    }

    /**
     * Returns null when the form id was never registered, when the view is still missing after
     * seven lookups (one plus six retries), or when its model still throws after six attempts.
     */
    protected IFormView getEmbedPageView(String formId) {
        Map<String, String> pageMap = getEmbedPageMap();
        String cardPageId = pageMap.get(formId);
        if (cardPageId == null) {
            return null;
        }

        // 子页面可能尚未就绪，每次重试都重新从父页面获取子页面view
        IFormView parentView = getView();
        IFormView childView = parentView.getViewNoPlugin(cardPageId);

        int i = 0;
        // Lookups are repeated immediately, with no pause between them.
        while (i < 6 && childView == null) {
            childView = parentView.getViewNoPlugin(cardPageId);
            i++;
        }
        if (childView == null) {
            return null;
        }
        boolean loaded = false;
        int retries = 6;
        // Reading the data entity serves as the readiness probe. Each failure is logged at error
        // level and the loop tries again until six attempts are used.
        while (!loaded && retries > 0) {
            try {
                retries--;
                // 子页面模型未就绪时此处会抛出异常
                childView.getModel().getDataEntity();
                loaded = true;
            } catch (Exception e) {
                LOG.error("getEmbedPageView: waiting for child model, formId={}", formId, e);
            }
        }
        if (!loaded) {
            return null;
        }
        return childView;
    }

    /**
     * For each registered child that is ready, sets both the live view status and its show
     * parameter status and caches the show parameter. The parent then sends the child's pending
     * form actions to the client. Children that aren't ready are skipped without notice.
     */
    private void syncEmbedPageStatus(OperationStatus status) {
        Map<String, String> pageMap = getEmbedPageMap();
        for (String formId : pageMap.keySet()) {
            IFormView childView = getEmbedPageView(formId);
            if (childView != null) {
                childView.setStatus(status);
                childView.getFormShowParameter().setStatus(status);
                childView.cacheFormShowParameter();
                getView().sendFormAction(childView);
            }
        }
    }

    /**
     * Serializes each ready child's full data entity to JSON under its form id. Form ids are
     * unique map keys, so each list holds at most one entry. Unready children, and children with a
     * null data entity, are left out without a log entry.
     */
    private Map<String, List<String>> collectEmbedData() {
        Map<String, List<String>> embedData = new HashMap<>();
        Map<String, String> pageMap = getEmbedPageMap();
        for (Map.Entry<String, String> entry : pageMap.entrySet()) {
            String formId = entry.getKey();
            IFormView childView = getEmbedPageView(formId);
            if (childView == null) {
                continue;
            }
            DynamicObject childData = childView.getModel().getDataEntity(true);
            if (childData != null) {
                String childDataStr = CustomDynamicObjectJsonSerializer.convertDynamicObjectToJson(childData, null);
                embedData.computeIfAbsent(formId, k -> new ArrayList<>()).add(childDataStr);
            }
        }
        return embedData;
    }
}
