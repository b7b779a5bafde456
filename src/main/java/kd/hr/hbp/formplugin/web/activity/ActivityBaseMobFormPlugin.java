/*
 * Gives mobile activity forms shared helpers. An operation result becomes a success or error
 * notification; on success the form switches to view status and refreshes. Two further helpers
 * decide whether permission checks may be skipped and set the option variables that skip them.
 */
package kd.hr.hbp.formplugin.web.activity;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 活动单据移动端基础插件
 *
 */
public class ActivityBaseMobFormPlugin extends AbstractMobFormPlugin {

  /**
   * 需要处理的活动操作标识
   */
  protected static List<String> operation = Lists.newArrayList("consent",
          "rejectbar",
          "terminatebar",
          "transferbar",
          "viewflowpicture");


  public void handleOperationResult(OperationResult operationResult, IFormView view) {
    if (operationResult.isSuccess()) {
      // On success the form is put into view status and refreshed, so editing ends after the
      // operation.
      showSuccessMessage(view);
    } else {
      showErrorMessage(operationResult, view);
    }
  }

  public void showSuccessMessage(IFormView view) {
    view.showSuccessNotification(ResManager.loadKDString("操作成功", "ActivityBillTplPlugin_6", "hrmp-hbp-formplugin"));
    view.getFormShowParameter().setStatus(OperationStatus.VIEW);
    view.setStatus(OperationStatus.VIEW);
    view.invokeOperation("refresh");
  }

  public void showErrorMessage(OperationResult operationResult, IFormView view) {
    List<ValidateResult> validateErrors = operationResult.getValidateResult().getValidateErrors();
    if (!validateErrors.isEmpty()) {
      StringBuilder errorMsg = new StringBuilder();
      // Messages within one validation result are joined with line separators, but the results
      // themselves are appended with no separator between them.
      validateErrors.forEach(validateResult ->
              errorMsg.append(validateResult.getAllErrorInfo().stream().map(OperateInfo::getMessage).collect(Collectors.joining(System.lineSeparator())))
      );
      view.showErrorNotification(errorMsg.toString());
    } else if (HRStringUtils.isNotBlank(operationResult.getMessage())){
      view.showErrorNotification(operationResult.getMessage());
    }
  }

  /**
   * 是否忽略权限
   **/
  protected String isIgnorePermission(FormShowParameter formShowParameter){
    // Returns "true" as text rather than a boolean when opened from the mobile workflow task form
    // or with the custom param showway equal to "hstc"; all other cases return "false".
    String parentFormId = formShowParameter.getParentFormId();
    //是否从手机端待办跳转
    if(HRStringUtils.equals(parentFormId, "wf_task_blankhandlemobile")){
      return "true";
    }
    //是否以hstc方式打开
    String showway = (String)formShowParameter.getCustomParam("showway");
    if(HRStringUtils.equals("hstc", showway)){
      return "true";
    }
    //默认不忽略
    return "false";
  }

  /**
   * 设置变量，忽略权限
   **/
  protected void handleIgnorePermission(OperateOption option){
    // Sets three variables on the given option, which turn off the right check and both
    // data-permission checks for the operation that uses it.
    option.setVariableValue("ishasright", "true");
    option.setVariableValue("skipCheckDataPermission", "true");
    option.setVariableValue("skipCheckSpecialDataPermission", "true");
  }

}
