/*
 * Form plugin for the custom designer page, whose custom param "id" names a bos_formmeta record.
 * Before binding, it hides the extend button for forms whose isv is not "kingdee"; after binding,
 * it copies "openType" into designertype and sets the browser caption. Clicking the extend button
 * gathers details about the form, its business unit and its app's extension app, creating that app
 * through ExtAppHelper when missing. It then opens bos_devp_extappextpage modally. When that page
 * closes with success, its "data" is passed back to this page's parent and this page closes.
 */
package kd.hr.hbp.formplugin.web.cusdesigner;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.AfterAddControlEvent;
import kd.bos.form.control.events.AfterAddControlListener;
import kd.bos.form.control.events.KeyPressArgs;
import kd.bos.form.control.events.ShortCutKeyListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 *
 * <p>
 * 自定义界面控件<br/>
 *
 * </p>
 *
 */
public class HbpCustomDesignerPlugin extends AbstractFormPlugin implements TabSelectListener, ShortCutKeyListener, AfterAddControlListener {

    private static final Log log = LogFactory.getLog(HbpCustomDesignerPlugin.class);

    // 扩展按钮
    public static final String BTN_EXTEND = "btnextend";
    // 扩展应用页面关闭回调
    public static final String OPEN_EXT_PAGE_CLOSE = "openExtPageClose";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click() would never receive the extend button's events.
        this.addClickListeners(new String[] { BTN_EXTEND });
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String,Object> params = getView().getFormShowParameter().getCustomParams();
        // The "id" custom param must be a bos_formmeta id; openExtPage loads the same record
        // again.
        String entityId = (String)params.get("id");

        DynamicObject pageInfo = BusinessDataServiceHelper.loadSingleFromCache(entityId, "bos_formmeta");
        // 隐藏扩展按钮
        if(!Objects.equals(pageInfo.getString("isv"), "kingdee")){
            // Any other isv value, including a missing one, hides the button.
            this.getView().setVisible(Boolean.FALSE, BTN_EXTEND);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 设置设计器类型
        FormShowParameter param = getView().getFormShowParameter();
        String designertype = (String)param.getCustomParam("openType");
        // updateView is needed so the client shows the value just set on the model.
        getModel().setValue("designertype", designertype);
        this.getView().updateView("designertype");

        // 修改标签title
        String browerTitle = ResManager.loadKDString("金蝶云星瀚","HbpCustomDesignerPlugin_0", CustomDesignerConstants.MODULE_NAME);
        // The caption text is a localized string read from MODULE_NAME's resources.
        getView().executeClientCommand("setCaption", new Object[] { browerTitle });
    }

    @Override
    public void afterAddControl(AfterAddControlEvent afterAddControlEvent) {

    }

    @Override
    public void keyDown(KeyPressArgs keyPressArgs) {

    }

    public void tabSelected(TabSelectEvent tabSelectEvent) {

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The cast relies on buttons being the only registered click sources; only BTN_EXTEND is
        // registered here.
        Button btn = (Button) evt.getSource();
        if (Objects.equals(btn.getKey(), BTN_EXTEND)) {
            this.openExtPage();
        }
    }

    /**
     * 打开扩展应用页面
     */
    private void openExtPage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bos_devp_extappextpage");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id routes this modal's result to closedCallBack.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, OPEN_EXT_PAGE_CLOSE));
        Map<String,Object> customParams = formShowParameter.getCustomParams();
        // 业务单元ID、原始表单ID、原始表单业务单元名称、原始表单ID、原始表单名称、人事领域模型、基础资料id
        Map<String,Object> params = getView().getFormShowParameter().getCustomParams();
        String entityId = (String)params.get("id");
        DynamicObject pageInfo = BusinessDataServiceHelper.loadSingleFromCache(entityId, "bos_formmeta");

        // 获取业务单元
        DynamicObject bizUnitRelForm = BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_unitrelform", new QFilter("form", "=", entityId).toArray());
        // The business unit is read from the unit-to-form relation record of this form.
        customParams.put("oriBizunitId", bizUnitRelForm == null ? null : bizUnitRelForm.getString("bizunit"));
        customParams.put("oriFormId", entityId);
        customParams.put("oriBizPageName", pageInfo.get("name"));

        // 获取扩展应用
        DynamicObject bizApp = BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_bizapp",
                new QFilter("masterid", "=", pageInfo.getString("bizappid")).toArray());
        // 判断扩展应用是否存在（表单所归属应用的扩展应用，不存在时，应该新建）
        if(bizApp == null) {
            // The extension app is recognised by having the form's app id as its masterid.
            log.info("bizAppId = {}, 扩展应用不存在，开始创建", pageInfo.getString("bizappid"));
            String origBizAppId = pageInfo.getString("bizappid");

            DynamicObject origApp = BusinessDataServiceHelper.loadSingleFromCache(origBizAppId,"bos_devportal_bizapp");
            if(origApp == null) {
                log.error("原厂应用不存在, bizAppId = {}",origBizAppId);
                return;
            }

            String appNumber = origApp.getString("number");
            // The returned id is not used. The app is queried again by masterid, since
            // createNewExtAppMeta sets masterid to the source app's master.
            ExtAppHelper.getOrCreateExtIsvAppId(appNumber);

            bizApp = BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_bizapp",
                    new QFilter("masterid", "=", origBizAppId).toArray());
            if(bizApp == null) {
                log.error("创建扩展应用后仍未查询到, appNumber = {}",appNumber);
                // If the app still cannot be found, the modal page is never opened.
                return;
            }

        }
        customParams.put("extBizAppId", bizApp.getString("id"));
        // The base data id comes from the form's basedatafield reference.
        customParams.put("entityid", pageInfo.getString("basedatafield.id"));

        // 人力领域模型
        customParams.put("modelType", pageInfo.get("modeltype"));
        customParams.put("oriBizPageNumber", pageInfo.getString("number"));

        // 打开页面
        getView().showForm(formShowParameter);
    }

    /**
     * 取得扩展页面返回结果，成功时返回到上级页面
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // 扩展页面关闭
        if (Objects.equals(actionId, OPEN_EXT_PAGE_CLOSE)) {
            // 取得返回结果
            Object returnData = e.getReturnData();
            if (returnData == null) {
                // Closing the modal without returning data leaves this page as it is.
                return;
            }
            Map<String,Object> returnDataMap = (Map<String,Object>)returnData;
            Boolean success = (Boolean)returnDataMap.get("success");
            if(!success) {
                // On failure the message is shown and this page stays open.
                getView().showErrorNotification((String)returnDataMap.get("message"));
                return;
            }

            // 返回到上级页面
            getView().returnDataToParent(returnDataMap.get("data"));
            // Closing happens only after returnDataToParent, so the parent receives the extension
            // page's "data" first.
            getView().close();

        }

    }
}
