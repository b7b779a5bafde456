/*
 * Stand-in for the host platform's API (not the platform): what a form is opened with: form and page ids, the opener, the app whose rights it checks, status, custom params (kept with their Java types), caption, open style and the close callback.
 */
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

/**
 * Holds the parameters a form is opened with in plain fields. Status starts as ADDNEW, the title
 * is shown and an empty OpenStyle is set; every other field starts null or false. getCustomParams
 * returns the live map, so changes made through it are kept. getFormConfig looks the form up in
 * FormMetadataCache on each call. getFormName uses the caption, then the metadata's name, then the
 * form id. getCustomParam casts without a check, so a wrong type fails only where the caller uses
 * the value.
 */
public class FormShowParameter {

    private String formId;
    private String pageId;
    private String parentPageId;
    private String parentFormId;
    private String appId;
    private String permissionItemId;
    private String checkRightAppId;
    private boolean hasRight;
    private OperationStatus status = OperationStatus.ADDNEW;
    private String statusValue;
    private String caption;
    private boolean showTitle = true;
    private CloseCallBack closeCallBack;
    private OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new HashMap<>();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPermissionItemId() {
        return permissionItemId;
    }

    public void setPermissionItemId(String permissionItemId) {
        this.permissionItemId = permissionItemId;
    }

    /** The app whose services the form runs in: its own app. */
    public String getServiceAppId() {
        return appId;
    }

    /** The configuration of the form shown. */
    public FormConfig getFormConfig() {
        return FormMetadataCache.getFormConfig(formId);
    }

    /** The form's name: its caption, else its metadata's name. */
    public String getFormName() {
        return caption != null ? caption : getFormConfig() == null ? formId : getFormConfig().getCaption().getLocaleValue();
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public String getCheckRightAppId() {
        return checkRightAppId;
    }

    public void setCheckRightAppId(String checkRightAppId) {
        this.checkRightAppId = checkRightAppId;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public String getStatusValue() {
        return statusValue;
    }

    public void setStatusValue(String statusValue) {
        this.statusValue = statusValue;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }
}
