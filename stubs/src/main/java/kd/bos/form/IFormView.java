/*
 * Stand-in for the host platform's API (not the platform): a shown form: its parameter, data model, controls, page cache and what it shows (visibility, notifications, messages, confirms, forms).
 */
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/**
 * The contract that plug-ins call on an open form: they read its parameter, data model, page cache
 * and controls, and ask it to show, enable, update, confirm, open or close things. Every member is
 * abstract, so any behaviour comes from the implementation that is supplied.
 */
public interface IFormView {

    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    Control getRootControl();

    IFormView getViewNoPlugin(String pageId);

    IFormView getView(String pageId);

    /** Puts these controls in place of the form's controls of the same keys. */
    void createControlIndex(List<Control> controls);

    void updateView();

    IFormView getParentViewNoPlugin();

    IFormView getMainView();

    <T> T getService(Class<T> type);

    void setStatus(OperationStatus status);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    /** Enables or disables the fields on one row of their entry. */
    void setEnable(Boolean enable, int rowIndex, String... keys);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void showForm(FormShowParameter parameter);

    void showMessage(String message);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    void showOperationResult(OperationResult result);

    void showErrMessage(String message, String detail);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener callBack);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
                     ConfirmCallBackListener callBack);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
                     ConfirmCallBackListener callBack, Map<Integer, String> buttonNames);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void updateView(String key);

    void updateView(String key, int rowIndex);

    void executeClientCommand(String command, Object... args);

    void returnDataToParent(Object data);

    void close();

    void sendFormAction(IFormView view);

    void cacheFormShowParameter();

    void setFormTitle(LocaleString formTitle);
}
