/*
 * Runs the desktop workflow transfer dialog: on confirm it checks the chosen handler and runs the
 * "transfer" operation on the bill named in the show parameters. The caller passes billNumber (the
 * entity name), billId and billViewId (the opening view) as custom parameters. The bill is
 * reloaded by id to check the current node's handlers and to build attachment data. The transferee
 * and description are packed as JSON, keyed by the bill id, into the transferParams option. The
 * entity that is operated on depends on the caller: the reloaded bill when opened from a list,
 * otherwise the opening form's current data entity.
 */
package kd.hr.hbp.formplugin.web.activity;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.ActivityServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

/**
 * @description 转交插件
 */
@ExcludeFromJacocoGeneratedReport
public class ActivityTransferPlugin extends ActivityTplParentPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Adds the confirm control to the click listeners, on top of those the parent class
        // registers.
        this.addClickListeners(new String[]{"confirm"});
    }

    @SuppressWarnings("unchecked")
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if ("confirm".equals(operateKey)) {
            DynamicObject handler = (DynamicObject) this.getModel().getValue("handlers");
            OrmLocaleValue description = (OrmLocaleValue) this.getModel().getValue("description");
            FormShowParameter showParameter = getView().getFormShowParameter();
            Object billId = showParameter.getCustomParam("billId");
            String billNumber = (String) showParameter.getCustomParam("billNumber");
            HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper(billNumber);
            // The bill is loaded fresh by billId from the entity named billNumber, so the handler
            // check uses stored data rather than unsaved edits in the opening view.
            DynamicObject dynamicObject = baseServiceHelper.loadOne(billId);
            DynamicObjectCollection handlers = (DynamicObjectCollection) dynamicObject.getDynamicObject("activityins").
                    getDynamicObjectCollection("handlers");
            // 是否转交给处理人自己判断
            long transferId = handler.getLong("id");
            // If the chosen user's id equals a current handler's fbasedataid_id (for example
            // 1001), the operation is cancelled with a tip and nothing is returned to the parent.
            // A null handlers collection skips the check.
            if (handlers != null && handlers.stream().anyMatch(dy -> transferId == dy.getLong("fbasedataid_id"))) {
                this.getView().showTipNotification(ResManager.loadKDString("不能转交给当前节点处理人，请修改。",
                        "ActivityTransferPlugin_1", "hrmp-hbp-formplugin", new Object[0]));
                args.setCancel(true);
            } else {
                Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
                map.put("handlers", transferId);
                map.put("description", description.getLocaleValue());
                Map<String, Object> mapParent = Maps.newHashMapWithExpectedSize(16);
                // The map is keyed by billId turned into a string, which gives JSON such as
                // {"1234": {"handlers": 1001, "description": "..."}}.
                mapParent.put(String.valueOf(billId), map);
                OperateOption option = OperateOption.create();
                option.setVariableValue("transferParams", SerializationUtils.toJsonString(mapParent));
                // 如果是忽略权限的，需要设置option参数
                if (Boolean.valueOf(true).toString()
                        .equals(showParameter.getCustomParam("isIgnorePermission"))) {
                    this.handleIgnorePermission(option);
                }
                // 处理转交附件面板
                ActivityServiceHelper.handleAttachmentPanel(dynamicObject, billNumber, option, this.getView().getParentViewNoPlugin());
                String billViewId = (String) showParameter.getCustomParam("billViewId");
                // The opening view is found in the current session by billViewId, without its
                // plugins.
                IFormView viewNoPlugin = SessionManager.getCurrent().getViewNoPlugin(billViewId);
                OperationResult operationResult;
                DynamicObject[] opDynamicObjects;
                // A list has no single open bill model, so the reloaded entity is used. From a
                // form, the form's own current data entity is operated on instead.
                if (viewNoPlugin instanceof ListView) {
                    opDynamicObjects = new DynamicObject[]{dynamicObject};
                } else {
                    opDynamicObjects = new DynamicObject[]{(DynamicObject) viewNoPlugin.getModel().getDataEntity(true)};
                }
                // Every option setting above must be in place before this call, since the
                // operation reads them from the option.
                operationResult = OperationServiceHelper.executeOperate("transfer",
                        billNumber, opDynamicObjects, option);
                if (operationResult.isSuccess()) {
                    getView().returnDataToParent("success");
                } else {
                    // The error helper also receives the event args. The parent is then sent
                    // "false", while the mobile dialog sends "fail" in the same case.
                    ActivityServiceHelper.showErrorMessage(operationResult, this.getView(), args);
                    getView().returnDataToParent("false");
                }
            }
        }
    }

}
