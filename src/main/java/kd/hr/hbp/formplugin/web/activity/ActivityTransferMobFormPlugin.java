/*
 * Handles the mobile transfer dialog of a workflow node: it shows the chosen user's avatar and, on
 * confirm, runs the parent form's "transfer" operation. The dialog reads its own transferto and
 * reason fields and takes the bill from the parent view, obtained without its plugins. A user who
 * is already a handler of the current node is rejected. Otherwise the user id and reason are
 * stored as JSON, keyed by the bill id, in the transferParams option variable. Permission and
 * attachment settings are added to the same option, and the parent receives "success" or "fail".
 */
package kd.hr.hbp.formplugin.web.activity;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Image;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.servicehelper.ActivityServiceHelper;

/**
 * 工作流节点转交
 */
public class ActivityTransferMobFormPlugin extends ActivityBaseMobFormPlugin {


    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        // Reacts only when transferto changes to a non-null value; clearing the field leaves the
        // previous avatar URL on the image control.
        if ("transferto".equals(propertyChangedArgs.getProperty().getName()) && this.getModel().getValue("transferto") != null) {
            Image userImage = this.getControl("userimage");
            userImage.setUrl(UrlService.getDomainContextUrl() + "/attachment/downloadImage" + ((DynamicObject) this.getModel().getValue("transferto")).getString("picturefield")); // 显示人员头像
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if ("confirm".equals(operateKey)) {
            // The transferee's id is read before anything else because both the handler check and
            // the JSON payload use it.
            long transferId = ((DynamicObject) this.getModel().getValue("transferto")).getLong("id");
            IDataModel parentModel = this.getView().getParentViewNoPlugin().getModel();
            String formId = parentModel.getDataEntityType().getName();
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
            map.put("handlers", transferId);
            map.put("description", ((OrmLocaleValue) this.getModel().getValue("reason")).getLocaleValue());
            // 是否转交给处理人自己判断
            DynamicObjectCollection handlers = (DynamicObjectCollection) parentModel.getDataEntity().getDynamicObject("activityins")
                    .getDynamicObjectCollection("handlers");
            // Each handler row keeps the user id in fbasedataid_id. A match with the chosen user
            // (for example both 1001) cancels the operation, and the parent then gets no return
            // data. A null handlers collection skips the check.
            if (handlers != null && handlers.stream().anyMatch(dy -> transferId == dy.getLong("fbasedataid_id"))) {
                this.getView().showTipNotification(ResManager.loadKDString("不能转交给当前节点处理人，请修改。",
                        "ActivityTransferPlugin_1", "hrmp-hbp-formplugin", new Object[0]));
                args.setCancel(true);
            } else {
                Map<String, Object> mapParent = Maps.newHashMapWithExpectedSize(16);
                // The outer map is keyed by the parent bill id as a string, so the JSON looks like
                // {"1234": {"handlers": 1001, "description": "..."}}.
                mapParent.put(String.valueOf(parentModel.getValue("id")), map);
                OperateOption option = OperateOption.create();
                option.setVariableValue("transferParams", SerializationUtils.toJsonString(mapParent));
                // 如果是忽略权限的，需要设置option参数
                if (Boolean.valueOf(true).toString()
                        .equals(getView().getFormShowParameter().getCustomParam("isIgnorePermission"))) {
                    // The isIgnorePermission custom parameter must be exactly the string "true" to
                    // reach this call.
                    this.handleIgnorePermission(option);
                }
                // 处理转交附件面板
                ActivityServiceHelper.handleAttachmentPanel(parentModel.getDataEntity(), formId, option, this.getView().getParentViewNoPlugin());
                // The option must already carry transferParams, any permission setting and the
                // attachment data before this call, because the operation reads them from it. The
                // parent's data entity is passed as the only bill.
                OperationResult operationResult = OperationServiceHelper.executeOperate(
                        "transfer", formId, new DynamicObject[]{parentModel.getDataEntity(true)}, option);
                // On failure the errors are shown first through the inherited showErrorMessage,
                // and then the parent is told "fail".
                if (operationResult.isSuccess()) {
                    getView().returnDataToParent("success");
                } else {
                    showErrorMessage(operationResult, this.getView());
                    getView().returnDataToParent("fail");
                }
            }
        }
    }
}
