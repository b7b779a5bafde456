/*
 * Serves as the base lookup filter for history-versioned basic data. By default it limits the list
 * to current-version records that are in effect. When a history point is requested, it switches to
 * the version whose validity range covers a base date. buildBaseDataCoreFilter first loads its
 * settings from the source: list parameters for a lookup BillList, or subclass hooks for edit
 * controls and filter columns. It then adds the filters, and getBsed picks the base date from
 * those settings. The settings live in instance fields shared between these steps, so they must be
 * loaded before getBsed runs; the four setter hooks are empty here and filled by subclasses.
 */
package kd.hr.hbp.formplugin.web.controller;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasedataController;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.util.org.control.HRControlUtil;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * desc:基础资料预控件公用部分过滤器
 * 1.处理控件获取当前历史点逻辑，
 * 2.处理控件获取有效版本数据逻辑
 */
public class HRControlFastFilter extends AbstractBasedataController {

    private static final long serialVersionUID = -217585695825689149L;

    /**
     * "1" turns on history-point filtering by base date; any other value keeps current-version
     * filtering.
     */
    protected String queryDate = "0";

    /**
     * When false, records waiting to take effect are excluded and the base date is never later
     * than today.
     */
    protected boolean isIncludeFuture = false;

    /**
     * Names the field whose value on view supplies the base date when no effectdate parameter is
     * given.
     */
    protected String dateField = null;

    protected String returnType = "boid";

    protected String showBasedata = "2";

    protected String adminClassify = "1010";

    /**
     * Holds the truncated effectdate parameter, read in buildBaseDataCoreFilter and consumed by
     * getBsed.
     */
    protected Date dateFromParam = null;

    /**
     * Holds dateField; it is set from the parent of a lookup list or by the subclass edit setters.
     */
    protected IFormView view;

    /**
     * Lower limit read from queryMinDate: a base date before it falls back to today, and null
     * means no limit.
     */
    protected Date queryMinDate = null;

    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent e) {

        Object source = e.getSource();
        // 直接点击列表F7单据
        if (source instanceof BillList && e.getListShowParameter().isLookUp()) {
            setValueFromCustomParams(e.getListShowParameter().getCustomParams());
            BillList billList = (BillList)source;
            // The parent view without plugins is the form whose dateField getBsed reads.
            view = billList.getView().getParentViewNoPlugin();
        } else if (source instanceof MulBasedataEdit) {
            // 多选预控件带入参数
            this.setValueByMulBaseDataEdit(source);
        } else if (source instanceof BasedataEdit) {
            // 单选预控件带入参数
            this.setValueByBaseDataEdit(source);
        } else if (source instanceof FilterColumn) {
            // 处理条件列控件 此时没有this.view 暂不处理
            FilterColumn filterColumn = (FilterColumn) source;
            // For a filter column, the settings come from the source field's property.
            IDataEntityProperty property = filterColumn.getFilterField().getSrcFieldProp();
            if (property instanceof BasedataProp) {
                // 条件列设置控件预控件带入参数
                this.setValueByBaseDataProp(property);
            } else if (property instanceof MulBasedataProp) {
                // 条件列设置控件预控件带入参数
                this.setValueByMulBaseDataProp(property);
            }
            // 条件列设置控件预控件带入参数
            Map<String, Object> customParams = e.getListShowParameter().getCustomParams();
            // With queryDate "1", this system max date becomes dateFromParam. getBsed then clamps
            // it to today unless future versions are included.
            customParams.put("effectdate", HRDateTimeUtils.getSysMaxDate());
        } else {
            // Unknown sources get no version filters at all.
            return;
        }
        // 列表上选基础资料显示当前版本的数据
        e.addQFilter(new QFilter("iscurrentversion", "=", true));
        // Keeps effective and pending records. The next check removes pending ones unless both a
        // history point and future versions are requested.
        e.addQFilter(new QFilter("datastatus", "in",
                new String[]{HisModelDataStatusEnum.EFFECTING.getStatus(),
                        HisModelDataStatusEnum.TO_BE_EFFECT.getStatus()}));
        // For example, queryDate "0" adds the != filter whatever isIncludeFuture is, while
        // queryDate "1" with isIncludeFuture true adds nothing, so pending versions stay.
        if (!("1".equals(queryDate)) || !isIncludeFuture) {
            // 获取当前版本(勾选预控件当前历史点），不含未来版本，则在基线过滤后再根据状态过滤一下
            e.addQFilter(new QFilter("datastatus", "!=",
                    HisModelDataStatusEnum.TO_BE_EFFECT.getStatus()));
        }
        if ("1".equals(queryDate)) {
            // 获取当前历史点（指定未来历史点）
            // 获取带入参数版本，优先级最高
            // 获取当前历史点
            dateFromParam = this.getDateFromParam(e.getListShowParameter().getCustomParams(), "effectdate");
            // 获取预控件勾选当前版本时可选的最小日期，用于计算默认当前历史点
            queryMinDate = this.getDateFromParam(e.getListShowParameter().getCustomParams(), "queryMinDate");
            // Every iscurrentversion filter already in the list, including the one added above,
            // has its value flipped to false; the date range below then picks the version.
            List<QFilter> qfilters = e.getQfilters();
            qfilters.forEach((qFilter) -> {
                if ("iscurrentversion".equals(qFilter.getProperty())) {
                    qFilter.__setValue(false);
                }
            });
            // 将当前历史点设置进带入参数，防止列表打开后当前历史点值可能出现变化（如预控件当前日期，日期对比的字段的版本关系变化后)
            Date bsed = this.getBsed();
            e.getListShowParameter().setCustomParam("queryBsed", bsed);
            // A version matches when its range from bsed to bsled includes the base date, with
            // both ends inclusive.
            e.addQFilter(new QFilter("bsed", "<=", bsed));
            e.addQFilter(new QFilter("bsled", ">=", bsed));
        }
    }

    private void setValueFromCustomParams(Map<String, Object> customParams) {
        // Only keys that are present overwrite a field, except isIncludeFuture, which is always
        // reset and becomes false when absent.
        if (customParams.containsKey("queryDate")) {
            queryDate = (String)customParams.get("queryDate");
        }
        isIncludeFuture = (Boolean) customParams.getOrDefault("isIncludeFuture", false);
        if (customParams.containsKey("dateField")) {
            dateField = (String)customParams.get("dateField");
        }
        if (customParams.containsKey("returnType")) {
            returnType = (String)customParams.get("returnType");
        }
        if (customParams.containsKey("showBasedata")) {
            showBasedata = (String)customParams.get("showBasedata");
        }
        if (customParams.containsKey("adminClassify")) {
            adminClassify = (String)customParams.get("adminClassify");
        }
    }

    /**
     * desc: 获取基线
     *
     * @return Date
     */
    private Date getBsed() {
        // Picks the base date: today when queryDate is "0"; otherwise the effectdate parameter,
        // then the date field's value on view, then today. The result is pulled back to today if
        // it lies in the future without isIncludeFuture, or if it falls before queryMinDate. For
        // example, an effectdate three days ahead with isIncludeFuture false gives today, and an
        // effectdate ten days ago with a queryMinDate five days ago also gives today.
        Date today = HRDateTimeUtils.getNowDate();
        Date bsed;
        // 当前版本的数据，无论如何都查询最新版本的
        if ("0".equals(queryDate)) {
            // 查询当前版本
            bsed = today;
        } else {
            // 查询当前日期、指定日期版本
            if (dateFromParam != null) {
                //指定日期版本
                bsed = dateFromParam;
            } else {
                // 当前日版本字段控件值
                bsed = HRControlUtil.getBsedDateByViewDateId(view, dateField);
                // If the view's date field yields no value, the base date falls back to today.
                if (bsed == null) {
                    bsed = today;
                }
            }
            // 不包含未来版本时，如果当前版本基线时间超过当前时间，则限制使用当前时间，否则可能查到的是未来版本的数据
            if (!isIncludeFuture && bsed.after(today)) {
                bsed = today;
            }
            // 预控件开启当前版本时，期望与列表显示数据的版本等效，这里理解为有此行为的预控件默认已经不是指定日期历史点，而只是一个基准日期，
            // 基准日期对查询数据版本进行了规定
            // 所以开启当前版本时，指定定日期过早（只能是过去），只到达一个效果，直接使用查询当前版本
            // queryMinDate 为null，代表无最小日期限制，此时可以放心使用指定日期
            if(queryMinDate != null && bsed.before(queryMinDate)) {
                bsed = today;
            }
        }
        return bsed;
    }

    /**
     * desc:获取多选行政组织、职位预控件勾选的参数
     *
     * @param source 行政组织或职位预控件
     */
    protected void setValueByMulBaseDataEdit(Object source) {
    }

    /**
     * desc:获取单选行政组织、职位预控件勾选的参数
     *
     * @param source 行政组织或职位预控件
     */
    protected void setValueByBaseDataEdit(Object source) {
    }

    /**
     * desc:获取条件列多选行政组织、职位预控件属性勾选的参数
     *
     * @param mulProp 行政组织或职位预控件属性
     */
    protected void setValueByMulBaseDataProp(IDataEntityProperty mulProp) {
    }

    /**
     * desc:获取条件列单选行政组织、职位预控件属性勾选的参数
     *
     * @param prop 行政组织或职位预控件属性
     */
    protected void setValueByBaseDataProp(IDataEntityProperty prop) {
    }

    /**
     * desc:设置带入到列表的带入参数
     *
     * @param customParamMap 待带入参数map
     */
    protected void setCustomParamByMulBaseDataField(IBasedataField basedataField
            , Map<String, Object> customParamMap) {
        // This applies only when the map already holds queryDate "1", so subclasses must put that
        // key before calling this method.
        if ("1".equals(customParamMap.get("queryDate"))) {
            // 勾选过去历史点时，默认不显示未来版本数据
            customParamMap.put("selData", false);
            // 不显示状态栏的数据
            customParamMap.put("isShowCurrentNumAndName", false);
            // 勾选过去历史点时，列表上的编辑版本置为系统最大日期
            customParamMap.put("effectdate", HRDateTimeUtils.getSysMaxDate());
            //模糊查询框时间失效
            customParamMap.put("set_effectdate_control_enable", true);
        }
    }

    /**
     * desc: 获取带入参数里的日期型参数
     *
     * @param customParams 参数集合
     * @param key 日期参数的键
     * @return Date
     */
    private Date getDateFromParam(final Map<String, Object> customParams, final String key) {
        Date bsed = null;
        Object customDate = customParams.get(key);
        // Date values lose their time part and strings are parsed as yyyy-MM-dd; any other type,
        // or a missing key, yields null.
        if (customDate instanceof Date) {
            // 如果参数里的日期类型是Date时，截取掉时分秒之后返回
            bsed = HRDateTimeUtils.truncateDate((Date) customParams.get(key));
        } else if (customDate instanceof String) {
            // A string that fails to parse becomes a KDBizException carrying the parse message,
            // which stops building the filter.
            try {
                // 如果参数里的日期类型是String时，处理成Date
                bsed = HRDateTimeUtils.parseDate(customDate.toString(),
                        "yyyy-MM-dd");
            } catch (ParseException e) {
                // 日期格式不正确时，抛出异常
                throw new KDBizException(
                        new ErrorCode("kd.hr.hbp.formplugin.web.controller.HRControlFastFilter",
                                e.getMessage()));
            }
        }
        return bsed;
    }


}
