/*
 * Mirrors the business address into a clickable "mapaddress" field and lets the user pick a
 * location on the "hbp_map" form, which opens as a modal dialog. Before binding, businessaddress
 * is copied into mapaddress without marking the form dirty. Clicking mapaddress opens the map form
 * with a close callback. When it closes, setReturnData reads the returned city and address,
 * resolves the city name to a bd_admindivision number through getCityNumber and handleFiledValue,
 * and writes the city, mapaddress and businessaddress fields.
 */
package kd.hr.hbp.formplugin.web;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;

@ExcludeFromJacocoGeneratedReport
public final class HRMapOperationPlugin extends HRDataBaseEdit {

  private static final Log logger = LogFactory.getLog(HRMapOperationPlugin.class);

  /**
   * Resource project key passed to every ResManager.loadKDString call in this class.
   */
  private static final String HRMP_HBP_FORMPLUGIN = "hrmp-hbp-formplugin";

  @Override
  public void registerListener(EventObject eventObject) {
    super.registerListener(eventObject);
    // Without this registration, click never receives events from the mapaddress control, so the
    // map form could not be opened.
    this.addClickListeners(new String[]{"mapaddress"});
  }

  @Override
  public void beforeBindData(EventObject eventObject) {
    super.beforeBindData(eventObject);
    // 记录赋值前的数据变更状态，避免地址赋值导致页面被标记为已修改
    boolean isChanged = this.getView().getModel().getDataChanged();
    if (logger.isInfoEnabled()) {
      logger.info("-----------Change Test Status Start----------------");
    }

    IDataModel iDataModel = this.getModel();
    Object businessAddressObj = iDataModel.getValue("businessaddress");
    // A null value stays null here instead of becoming the text "null" through String.valueOf.
    String businessAddress = businessAddressObj == null ? null : String.valueOf(businessAddressObj);
    iDataModel.setValue("mapaddress", businessAddress);

    // The flag is reset only when the form was clean before the copy; a form that was already
    // dirty keeps its modified state.
    if (!isChanged) {
      logger.info("false");
      this.getView().getModel().setDataChanged(false);
    }
  }


  @Override
  public void beforeClick(BeforeClickEvent evt) {
    super.beforeClick(evt);
  }

  @Override
  public void click(EventObject evt) {
    super.click(evt);
    setClick(evt);
  }

  private void setClick(final EventObject evt) {
    // The cast assumes every click source reaching this plugin is a Control.
    final Control control = (Control) evt.getSource();
    final String key = control.getKey();
    if (StringUtils.equals(key, "mapaddress")) {
      final FormShowParameter formShowParameter = new FormShowParameter();
      formShowParameter.setFormId("hbp_map");
      formShowParameter.setCaption(ResManager.loadKDString("选择详细地址", "HRMapOperationPlugin_0", HRMP_HBP_FORMPLUGIN));
      formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
      // The action id "hbp_map" must match the id that setReturnData checks, or the returned data
      // is ignored.
      formShowParameter.setCloseCallBack(new CloseCallBack(this, "hbp_map"));
      this.getView().showForm(formShowParameter);
    }
  }

  @Override
  public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
    super.closedCallBack(closedCallBackEvent);
    setReturnData(closedCallBackEvent);
  }

  private void setReturnData(final ClosedCallBackEvent closedCallBackEvent) {
    final IDataModel iDataModel = this.getModel();

    final String actionId = closedCallBackEvent.getActionId();
    if (StringUtils.equals("hbp_map", actionId)) {
      final Map<String, Object> returnData = (Map) closedCallBackEvent.getReturnData();
      if (logger.isInfoEnabled()) {
        logger.info("Handle Map ChildView Return Data, setReturnData,returnData=" + returnData);
      }
      // When the map form closes without returning data, nothing is written.
      if (returnData != null) {
        Object cityObj = returnData.get("mapcity");
        // A missing key becomes an empty string, so getCityNumber always receives a non-null
        // value.
        String city = "";
        if (cityObj != null) {
          city = cityObj.toString();
        }

        Object addressObj = returnData.get("mapaddress");
        String address = "";
        if (addressObj != null) {
          address = addressObj.toString();
        }
        if (logger.isInfoEnabled()) {
          logger.info("Handle Map ChildView Return Data,setReturnData,city=" + city + ",address=" + address);
        }
        // 查找行政区划表，按照city名称查找每个行政区划的number
        final Integer cityNumber = getCityNumber(city);
        if (logger.isInfoEnabled()) {
          logger.info("Handle Map ChildView Return Data ,setReturnData,cityNumber=" + cityNumber);
        }
        // cityNumber is null when no division matches, and that null is written to city as well.
        iDataModel.setValue("city", cityNumber);

        iDataModel.setValue("mapaddress", address);
        // The same address goes to both fields, so the next beforeBindData copies back the value
        // chosen here.
        iDataModel.setValue("businessaddress", address);
      }
    }
  }

  /**
   * Strips the localized city suffix, normalizes the text with handleFiledValue and looks up one
   * bd_admindivision row by exact name; it returns null for an empty name or no match.
   */
  private Integer getCityNumber(final String c) {
    String city = c;
    final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bd_admindivision");
    Integer cityNumber = null;
    // The replace removes every occurrence of the suffix, not only a trailing one.
    if (city.contains(ResManager.loadKDString("市", "HRMapOperationPlugin_1", HRMP_HBP_FORMPLUGIN))) {
      city = HRStringUtils.replace(city, ResManager.loadKDString("市", "HRMapOperationPlugin_1", HRMP_HBP_FORMPLUGIN), "");
    }

    city = this.handleFiledValue(city);
    if (!HRStringUtils.isEmpty(city)) {
      final QFilter filter = new QFilter("name", "=", city);
      final QFilter[] filters = new QFilter[]{filter};
      if (logger.isInfoEnabled()) {
        logger.info("getCityNumber,city=" + city + ",filter=" + filter.getValue());
      }
      final DynamicObject queryResult = serviceHelper.queryOne(filters);
      if (null != queryResult) {
        // The division number is read as an int, so the value stored in city is numeric.
        cityNumber = queryResult.getInt("number");
      }
    }
    return cityNumber;
  }

  /**
   * Keeps the text after the first "=", minus any "}" and surrounding spaces; for example "a=b}"
   * splits into "a" and "b}" and yields "b".
   */
  private String handleFiledValue(final String filedValue) {
    String value = filedValue;
    if (value.contains("=")) {
      final String[] split = HRStringUtils.split(value, "=");
      // If there is no non-blank second piece, the input is returned unchanged.
      if (!ObjectUtils.isEmpty(split) && split.length > 1 && StringUtils.isNotBlank(split[1])) {
        value = HRStringUtils.replace(split[1], "}", "").trim();
      }
    }
    return value;
  }

}
