/*
 * Specializes the shared history-version lookup filter for administrative-organization fields. The
 * four setter overrides copy the query date, future flag, date field, return type and
 * classification out of the admin-org edit or property that triggered the lookup, plus the view
 * for edit controls; the base filter calls them before it builds its version filters.
 * buildBaseDataCoreFilter then adds a classification filter and, unless opened from a list view or
 * told otherwise, excludes virtual organizations. setCustomParamByMulBaseDataField copies the same
 * settings into the parameter map under the keys the base class reads back in
 * setValueFromCustomParams.
 */
package kd.hr.hbp.formplugin.web.controller;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.IBasedataField;
import kd.bos.ext.hr.entity.property.AdminOrgFieldProp;
import kd.bos.ext.hr.entity.property.MulAdminOrgFieldProp;
import kd.bos.ext.hr.metadata.edit.AdminOrgFieldEdit;
import kd.bos.ext.hr.metadata.edit.MulAdminOrgFieldEdit;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * desc:行政组织预控件F7过滤器
 */
public final class AdminOrgControlF7FastFilter extends HRControlFastFilter{

    private static final long serialVersionUID = -217585695825689147L;

    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent e) {

        // The base call must come first, because it runs the setters that fill adminClassify. Its
        // early return for other source types only leaves the base method, so the classification
        // and virtual-org filters below still apply to those sources.
        super.buildBaseDataCoreFilter(e);
        // adminClassify must hold a decimal number string because it is parsed with Long.valueOf;
        // the default "1010" becomes the filter otclassify = 1010.
        if (HRStringUtils.isNotEmpty(this.adminClassify)) {
            e.addQFilter(new QFilter("otclassify", "=", Long.valueOf(this.adminClassify)));
        }

        // 默认过滤掉虚拟行政组织，列表视图或带入参数指定时不过滤
        String isvirtualorg = (String)e.getListShowParameter().getCustomParam("isvirtualorg");
        // This is a local view, separate from the inherited field, and it is used only to tell
        // list views apart.
        IFormView view = null;

        Object source = e.getSource();
        if (source instanceof BasedataEdit) {
            BasedataEdit basedataEdit = (BasedataEdit)source;
            view = basedataEdit.getView();
        } else if (source instanceof FilterColumn) {
            FilterColumn filterColumn = (FilterColumn)source;
            view = filterColumn.getView();
        }
        // Resolves the flag: a list view or an explicit "1" keeps virtual orgs, and anything else,
        // including a missing parameter, becomes "0".
        if (view instanceof IListView) {
            isvirtualorg = "1";
        }
        else if ("1".equals(isvirtualorg)) {
            isvirtualorg = "1";
        } else {
            isvirtualorg = "0";
        }


        // Only the "0" case filters, comparing isvirtualorg with the string "0".
        if ("0".equals(isvirtualorg)) {
            e.addQFilter(new QFilter("isvirtualorg", "=", isvirtualorg));
        }
    }

    @Override
    protected void setValueByMulBaseDataEdit(Object source) {
        // Copies the multi-select control's settings, including its view, which getBsed later uses
        // to read the date field. Any other source type leaves the fields unchanged.
        if (source instanceof MulAdminOrgFieldEdit) {
            MulAdminOrgFieldEdit adminOrgFieldEdit = (MulAdminOrgFieldEdit)source;
            this.queryDate = adminOrgFieldEdit.getQueryDate();
            this.isIncludeFuture = adminOrgFieldEdit.isIncludeFuture();
            this.dateField = adminOrgFieldEdit.getDateField();
            this.returnType = adminOrgFieldEdit.getReturnType();
            this.view = adminOrgFieldEdit.getView();
            this.adminClassify = adminOrgFieldEdit.getAdminClassify();
        }
    }

    @Override
    protected void setValueByBaseDataEdit(Object source) {
        // Does the same copy for the single-select control, view included.
        if (source instanceof AdminOrgFieldEdit) {
            AdminOrgFieldEdit adminOrgFieldEdit = (AdminOrgFieldEdit)source;
            this.queryDate = adminOrgFieldEdit.getQueryDate();
            this.isIncludeFuture = adminOrgFieldEdit.isIncludeFuture();
            this.dateField = adminOrgFieldEdit.getDateField();
            this.returnType = adminOrgFieldEdit.getReturnType();
            this.view = adminOrgFieldEdit.getView();
            this.adminClassify = adminOrgFieldEdit.getAdminClassify();
        }
    }

    @Override
    protected void setValueByMulBaseDataProp(IDataEntityProperty mulProp) {
        // The property variants, used for filter columns, set no view, so the inherited view keeps
        // whatever it held before.
        if (mulProp instanceof  MulAdminOrgFieldProp) {
            MulAdminOrgFieldProp adminOrgFieldProp = (MulAdminOrgFieldProp) mulProp;
            this.queryDate = adminOrgFieldProp.getQueryDate();
            this.isIncludeFuture = adminOrgFieldProp.isIncludeFuture();
            this.dateField = adminOrgFieldProp.getDateField();
            this.returnType = adminOrgFieldProp.getReturnType();
            this.adminClassify = adminOrgFieldProp.getAdminClassify();
        }
    }

    @Override
    protected void setValueByBaseDataProp(IDataEntityProperty prop) {
        // Single-select property variant; it copies the same five settings and leaves view
        // untouched.
        if (prop instanceof AdminOrgFieldProp) {
            AdminOrgFieldProp adminOrgFieldProp = (AdminOrgFieldProp) prop;
            this.queryDate = adminOrgFieldProp.getQueryDate();
            this.isIncludeFuture = adminOrgFieldProp.isIncludeFuture();
            this.dateField = adminOrgFieldProp.getDateField();
            this.returnType = adminOrgFieldProp.getReturnType();
            this.adminClassify = adminOrgFieldProp.getAdminClassify();
        }
    }

    @Override
    protected void setCustomParamByMulBaseDataField(IBasedataField basedataField
            , Map<String, Object> customParamMap) {

        // The multi-select type is checked first, and both branches put the same six keys.
        // queryDate is put before the base call, so the base sees it and adds its past-history
        // defaults.
        if (basedataField instanceof MulAdminOrgFieldProp) {
            MulAdminOrgFieldProp adminOrgFieldProp = (MulAdminOrgFieldProp)basedataField;
            customParamMap.put("adminClassify", adminOrgFieldProp.getAdminClassify());
            customParamMap.put("showStyle", adminOrgFieldProp.getShowStyle());
            customParamMap.put("queryDate", adminOrgFieldProp.getQueryDate());
            customParamMap.put("dateField", adminOrgFieldProp.getDateField());
            customParamMap.put("returnType", adminOrgFieldProp.getReturnType());
            customParamMap.put("isIncludeFuture", adminOrgFieldProp.isIncludeFuture());
        } else if (basedataField instanceof AdminOrgFieldProp) {
            AdminOrgFieldProp adminOrgFieldProp = (AdminOrgFieldProp)basedataField;
            customParamMap.put("adminClassify", adminOrgFieldProp.getAdminClassify());
            customParamMap.put("showStyle", adminOrgFieldProp.getShowStyle());
            customParamMap.put("queryDate", adminOrgFieldProp.getQueryDate());
            customParamMap.put("dateField", adminOrgFieldProp.getDateField());
            customParamMap.put("returnType", adminOrgFieldProp.getReturnType());
            customParamMap.put("isIncludeFuture", adminOrgFieldProp.isIncludeFuture());
        }

        super.setCustomParamByMulBaseDataField(basedataField, customParamMap);
    }

}
