/*
 * When the form is opened with a "resultItem" JSON parameter, converts it to a ResultItem and
 * fills the form's fields from it before binding. Without that parameter the form binds as usual.
 */
package kd.hr.hbp.formplugin.web.formula;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.form.FormShowParameter;
import kd.hr.hbp.business.service.formula.entity.item.ResultItem;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 新增/编辑计算结果项
 */
@ExcludeFromJacocoGeneratedReport
public final class FormulaCalItemEdit extends HRDataBaseEdit {

	@Override
	public void beforeBindData(EventObject eventObject) {
		super.beforeBindData(eventObject);
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		JSONObject resultItemObj = (JSONObject)formShowParameter.getCustomParam("resultItem");
		if (Objects.nonNull(resultItemObj)) {
			ResultItem resultItem = resultItemObj.toJavaObject(ResultItem.class);
			// The values are set between beginInit and endInit so they load as the form's initial
			// data.
			getModel().beginInit();
			// Both number and uniquecode take the item's unique code.
			getModel().setValue("number", resultItem.getUniqueCode());
			getModel().setValue("name", resultItem.getName());
			getModel().setValue("itemcategory", resultItem.getItemCategory());
			getModel().setValue("uniquecode", resultItem.getUniqueCode());
			// The data type is stored by its alias, not as the object.
			getModel().setValue("datatype", resultItem.getDataType().getAlias());
			getModel().setValue("datalength", resultItem.getDataLength());
			getModel().setValue("scale", resultItem.getScale());
			// The boolean is stored as the string "1" or "0".
			getModel().setValue("issubsectionitem", resultItem.isCalProportionItem() ? "1" : "0");
			getModel().endInit();
		}


	}
}
