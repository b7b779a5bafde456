/*
 * Lets the user pick a location on a map control and hands it back to the page that opened this
 * form. Map clicks reach select, which writes city, province and address into model fields. When
 * the "donothing" operation runs, beforeDoOperation reads those fields back. If all are empty it
 * shows a prompt; otherwise it returns them as a map to the parent and closes the form.
 */
package kd.hr.hbp.formplugin.web;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.MapControl;
import kd.bos.ext.form.control.events.MapSelectEvent;
import kd.bos.ext.form.control.events.MapSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;

@ExcludeFromJacocoGeneratedReport
public final class HRDynamicFormMapPlugin extends HRDynamicFormBasePlugin implements MapSelectListener {

    private static final Log logger = LogFactory.getLog(HRDynamicFormMapPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
    }


    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // The map control key "mapcontrolap" must exist on the form; registering this plugin is
        // what routes map clicks to select.
        MapControl map = (MapControl) this.getView().getControl("mapcontrolap");

        map.addSelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        setReturnDataToParent(args);
    }


    private void setReturnDataToParent(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only this operation key returns data; every other operation passes through untouched.
        if ("donothing".equals(operateKey)) {
            Object city = getModel().getValue("mapcity");
            Object province = this.getModel().getValue("mapprovince");
            Object address = this.getModel().getValue("mapaddress");
            // Data is returned only when at least one of the three fields has text.
            if (HRStringUtils.isEmpty(city.toString()) && HRStringUtils.isEmpty(province.toString()) &&
                    HRStringUtils.isEmpty(address.toString())) {
                this.getView().showMessage(ResManager.loadKDString("请点击地图上的定位红点，然后点击确定按钮以便获取定位信息。", "HRDynamicFormMapPlugin_0","hrmp-hbp-formplugin"));
            } else {
                //将定位信息 以map集合的方式返回到上级数据
                Map<String, Object> returnData = new HashMap<String, Object>();
                returnData.put("mapcity", city);
                returnData.put("mapprovince", province);
                // Only the address is cleaned by handleFiledValue; city and province are returned
                // as stored.
                returnData.put("mapaddress", this.handleFiledValue(ObjectUtils.isEmpty(address) ? "" : address.toString()));

                if (logger.isInfoEnabled()) {
                    logger.info("Return the positioning information to the parent page as a map collection ,setReturnDataToParent," +
                            "returnData=" + returnData);
                }

                // The data is returned before close so the parent receives it as the form closes.
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }
        }
    }


    private String handleFiledValue(String filedValue) {
        // When the value contains "=", only the text after the first "=" is kept, with "}" removed
        // and whitespace trimmed, so "{k=v}" becomes "v"; values without "=" are returned
        // unchanged.
        if (filedValue.contains("=")) {
            String[] split = HRStringUtils.split(filedValue, "=");
            if (!ObjectUtils.isEmpty(split) && split.length > 1 && StringUtils.isNotBlank(split[1])) {
                filedValue = HRStringUtils.replace(split[1], "}", "").trim();
            }
        }
        return filedValue;
    }

    @Override
    public void select(MapSelectEvent evt) {
        setSelectData(evt);
    }

    /**
     * 为界面赋值，增加显示地址信息
     */
    private void setSelectData(MapSelectEvent evt) {
        // The point map supplies the city, address and province entries that are copied into the
        // model fields read by setReturnDataToParent.
        Map<String, Object> map = evt.getPoint();
        IDataModel iDataModel = this.getView().getModel();
        String city = (String) map.get("city");
        String address = (String) map.get("address");
        String province = (String) map.get("province");
        iDataModel.setValue("mapcity", city);
        iDataModel.setValue("mapaddress", address);
        iDataModel.setValue("mapprovince", province);

    }
}
