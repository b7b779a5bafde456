/*
 * Position field controller built on HRControlFastFilter's inherited fields. The four setValueBy
 * hooks copy query date, future-inclusion flag, date field, return type and showBasedata from
 * position edits or properties. buildBaseDataCoreFilter then narrows on showBasedata.
 * setCustomParamByMulBaseDataField copies the same attributes, plus showStyle, into the custom
 * parameter map before delegating to the parent.
 */
package kd.hr.hbp.formplugin.web.controller;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.IBasedataField;
import kd.bos.ext.hr.entity.property.MulPositionFieldProp;
import kd.bos.ext.hr.entity.property.PositionFieldProp;
import kd.bos.ext.hr.metadata.edit.MulPositionFieldEdit;
import kd.bos.ext.hr.metadata.edit.PositionFieldEdit;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.orm.query.QFilter;

public final class PositionControlF7FastFilter extends HRControlFastFilter {

    private static final long serialVersionUID = -217585695825689148L;

    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
        super.buildBaseDataCoreFilter(event);
        // Read after super returns, so it uses whatever showBasedata the inherited state holds
        // then. "0" gives non-standard only, "1" gives standard only, and any other value, null
        // included, adds nothing.
        if ("0".equals(showBasedata)) {
            event.addQFilter(new QFilter("isstandardpos", "=", "0"));
        } else if ("1".equals(showBasedata)) {
            event.addQFilter(new QFilter("isstandardpos", "=", "1"));
        }
    }

    @Override
    protected void setValueByMulBaseDataEdit(Object source) {
        // A source of another type leaves every inherited field unchanged.
        if (source instanceof MulPositionFieldEdit) {
            MulPositionFieldEdit fieldEdit = (MulPositionFieldEdit) source;
            queryDate = fieldEdit.getQueryDate();
            isIncludeFuture = fieldEdit.getIsIncludeFuture();
            dateField = fieldEdit.getDateField();
            returnType = fieldEdit.getReturnType();
            // Only the edit-based setters take the view; the property-based ones below leave view
            // as it was.
            view = fieldEdit.getView();
            showBasedata = fieldEdit.getShowBasedata();
        }
    }

    @Override
    protected void setValueByBaseDataEdit(Object source) {
        if (source instanceof PositionFieldEdit) {
            PositionFieldEdit fieldEdit = (PositionFieldEdit) source;
            queryDate = fieldEdit.getQueryDate();
            isIncludeFuture = fieldEdit.getIsIncludeFuture();
            dateField = fieldEdit.getDateField();
            returnType = fieldEdit.getReturnType();
            view = fieldEdit.getView();
            showBasedata = fieldEdit.getShowBasedata();
        }
    }

    @Override
    protected void setValueByMulBaseDataProp(IDataEntityProperty mulProp) {
        if (mulProp instanceof MulPositionFieldProp) {
            MulPositionFieldProp fieldProp = (MulPositionFieldProp) mulProp;
            queryDate = fieldProp.getQueryDate();
            isIncludeFuture = fieldProp.getIsIncludeFuture();
            dateField = fieldProp.getDateField();
            returnType = fieldProp.getReturnType();
            showBasedata = fieldProp.getShowBasedata();
        }
    }

    @Override
    protected void setValueByBaseDataProp(IDataEntityProperty prop) {
        if (prop instanceof PositionFieldProp) {
            PositionFieldProp fieldProp = (PositionFieldProp) prop;
            queryDate = fieldProp.getQueryDate();
            isIncludeFuture = fieldProp.getIsIncludeFuture();
            dateField = fieldProp.getDateField();
            returnType = fieldProp.getReturnType();
            showBasedata = fieldProp.getShowBasedata();
        }
    }

    @Override
    protected void setCustomParamByMulBaseDataField(IBasedataField basedataField, Map<String, Object> customParamMap) {
        // The multi-value type is tested first, and only one branch can run. The parent is still
        // called for any field type, after these six keys are put.
        if (basedataField instanceof MulPositionFieldProp) {
            MulPositionFieldProp fieldProp = (MulPositionFieldProp) basedataField;
            customParamMap.put("showBasedata", fieldProp.getShowBasedata());
            customParamMap.put("showStyle", fieldProp.getShowStyle());
            customParamMap.put("queryDate", fieldProp.getQueryDate());
            customParamMap.put("dateField", fieldProp.getDateField());
            customParamMap.put("returnType", fieldProp.getReturnType());
            customParamMap.put("isIncludeFuture", fieldProp.getIsIncludeFuture());
        } else if (basedataField instanceof PositionFieldProp) {
            PositionFieldProp fieldProp = (PositionFieldProp) basedataField;
            customParamMap.put("showBasedata", fieldProp.getShowBasedata());
            customParamMap.put("showStyle", fieldProp.getShowStyle());
            customParamMap.put("queryDate", fieldProp.getQueryDate());
            customParamMap.put("dateField", fieldProp.getDateField());
            customParamMap.put("returnType", fieldProp.getReturnType());
            customParamMap.put("isIncludeFuture", fieldProp.getIsIncludeFuture());
        }
        super.setCustomParamByMulBaseDataField(basedataField, customParamMap);
    }
}
