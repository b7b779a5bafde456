/*
 * Restricts a non-lookup list to rows whose admin org is enabled, also letting disabled ones
 * through when the form's custom param asks for them; field and param names come from overridable
 * getters.
 */
package kd.hr.hbp.formplugin.web.template;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class OrgDisableAndIncludeFilterListPlugin extends HRDataBaseList {

	@Override
	public void setFilter(SetFilterEvent setFilterEvent) {
    	super.setFilter(setFilterEvent);
		ListShowParameter listParameter = (ListShowParameter) this.getView().getFormShowParameter();
		// Lookups keep only the filters set by the superclass.
		if(listParameter.isLookUp()){
			return;
		}

		List<String> enableStatusList = new ArrayList<>(2);
		enableStatusList.add("1");
		// 是否包含禁用
		Object disableParam = this.getView().getFormShowParameter().getCustomParam(this.getDisableIdentifier());
		// Only a Boolean true adds "0": a true param gives IN ("1","0"), while a missing param or
		// the string "true" gives IN ("1").
		if(disableParam instanceof Boolean && (boolean)disableParam){
			enableStatusList.add("0");
		}
		setFilterEvent.getQFilters().add(new QFilter(this.getListAdminOrgEnableField(), QCP.in, enableStatusList));
	}

	protected String getDisableIdentifier(){
		return "chkshowdisable";
	}
	protected String getListAdminOrgEnableField(){
		return "adminorg.enable";
	}

	protected String getListPermProKey() {
		return "adminorg.id";
	}
}
