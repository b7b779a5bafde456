/*
 * Drives the list page that lets a user pick a record from multi-version data. Page options come
 * from the show parameter through getHisModelF7PageParam, which is rebuilt on every call. While
 * the page opens, the processor hides or shows the effective-date controls. createVersionF7Column
 * rebuilds the grid columns into version and current-version groups, and the two filter handlers
 * add date, version, enable and status conditions before the query runs. During packaging,
 * queryCurrentNumberAndName fetches current-version numbers and names keyed by boid, and
 * setCurrentNumberAndCurrentName writes them into the dynamic columns that addCurrentGroup
 * created.
 */
package kd.hr.hbp.formplugin.web.history.list.processor;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.SortType;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListColumnGroup;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.history.core.HisModelGeneralService;
import kd.hr.hbp.business.service.timeline.util.TimeLineServiceUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.model.history.HisModelF7PageParam;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.history.form.processor.HisModelBaseProcessor;
import kd.sdk.annotation.SdkInternal;

/**
 * 多版本数据F7列表处理器
 *
 */
@SdkInternal
public class HisModelF7Processor extends HisModelBaseProcessor {

    private static final Log LOGGER = LogFactory.getLog(HisModelF7Processor.class);

    /**
     * Keys for the two column groups, the host grid and the map entries that hold a column's key
     * and caption while createVersionF7Column rebuilds the columns.
     */
    private static final String HIS_BUS_FIELD_GRP = "hisBusinessFieldsGroup";
    private static final String CUR_FIELD_GRP = "currentFieldsGroup";
    private static final String GRID_VIEW = "gridview";
    private static final String FSEQ = "fseq";
    private static final String KEY = "key";
    private static final String CAPTION = "caption";

    /**
     * Builds the replacement list columns and answers isF7; it is created with the same plugin as
     * this processor.
     */
    protected final HisModelListProcessor listProcessor;
    /**
     * Effective dates that callers put in through getChangeDateMap under "changeDate",
     * "changeDateStart" and "changeDateEnd"; getEffDateQFilter prefers them over the model values.
     */
    private final Map<String, Date> changeDateMap = Maps.newHashMapWithExpectedSize(5);
    /**
     * Cached answer of isUseHisF7Tpl; null means it has not been computed yet for this instance.
     */
    protected Boolean isUseHisF7Tpl = null;

    public HisModelF7Processor(AbstractFormPlugin plugIn) {
        super(plugIn);
        this.listProcessor = new HisModelListProcessor(plugIn);
    }

    /**
     * 设置F7页面是否首次打开的标识
     */
    public void setFirstOpenF7Page() {
        // The first call on a page stores "true" and every later call stores "false", so this must
        // run once per load before isFirstOpenF7Page is asked.
        String isPageStart = getView().getPageCache().get("isFirstOpen");
        if (isPageStart == null) {
            getView().getPageCache().put("isFirstOpen", "true");
        } else {
            getView().getPageCache().put("isFirstOpen", "false");
        }
    }

    /**
     * 判断当前多版本数据F7页面是否是首次打开
     */
    public boolean isFirstOpenF7Page() {
        // A missing cache entry or "false" both give false, so before setFirstOpenF7Page has run
        // the page never counts as a first open.
        String isPageStart = getView().getPageCache().get("isFirstOpen");
        return HRStringUtils.equals(isPageStart, "true");
    }

    public boolean isBoF7() {
        // The "selData" custom parameter decides the mode; when it is absent the page is treated
        // as a plain business-object picker and true is returned.
        ListShowParameter listParameter = (ListShowParameter) this.getView().getFormShowParameter();
        Object isBdObj = listParameter.getCustomParam("selData");
        if (Objects.isNull(isBdObj)) {
            return true;
        }
        return (Boolean) isBdObj;
    }

    /**
     * 控制显示/隐藏元素
     */
    public void handelControlVisible() {

        // Built fresh from the show parameter, so the visibility rules below always follow the
        // options the caller passed.
        HisModelF7PageParam hisModelF7PageParam = getHisModelF7PageParam();

        // 1. F7生效日期控制 是否显示多版本生效日期
        if (this.isBoF7() || !hisModelF7PageParam.getShowEffDateControl()) {
            // Both date controls are hidden when the page picks plain business objects or when the
            // caller turned the date control off, so nothing below runs for that page.
            getView().setVisible(Boolean.FALSE, "effectdate", "effectdaterange");
        } else if (HRStringUtils.equals(hisModelF7PageParam.getEffDateFieldType(), "effDateRange")) {
            getView().setVisible(Boolean.FALSE, "effectdate");
            getView().setVisible(Boolean.TRUE, "effectdaterange");
            getView().updateView("effectdaterange");
            Date dateStart = hisModelF7PageParam.getEffDateStart();
            Date dateEnd = hisModelF7PageParam.getEffDateEnd();
            // A range fixed by the caller through both start and end is locked, so the user cannot
            // widen what the caller chose; with only one bound given the range stays editable.
            if (dateStart != null && dateEnd != null) {
                getView().setEnable(Boolean.FALSE, "effectdaterange");
            }
        } else {
            // effDate
            getView().setVisible(Boolean.FALSE, "effectdaterange");
            getView().setVisible(Boolean.TRUE, "effectdate");
            getView().updateView("effectdate");
            // The same rule as the range: a date fixed by the caller makes the single-date field
            // read-only.
            if (hisModelF7PageParam.getEffectDate() != null) {
                getView().setEnable(Boolean.FALSE, "effectdate");
            }
        }
        // The show-disabled checkbox appears only when the show parameter is not in show-used
        // mode.
        getView().setVisible(!hisModelF7PageParam.getShowUsed(), "isshowdisabled");
        // Setting the initial value only on the first open keeps a user's later choice from being
        // reset on each reload.
        if (isFirstOpenF7Page()) {
            getModel().setValue("isshowdisabled", hisModelF7PageParam.getShowDisableData());
        }
    }

    /**
     * 查询匹配当前版本编码、名称
     *
     * @param event 事件
     * @return Map-bo.id:bo，查询出来的当前版本编码\名称
     */
    public Map<Object, DynamicObject> queryCurrentNumberAndName(BeforePackageDataEvent event) {
        // A set is used, so rows that are several versions of one business object cause a single
        // lookup per boid.
        Set<Object> boIds =
                event.getPageData().stream().map(data -> data.get("boid")).collect(Collectors.toSet());
        String formId = ((IListView) this.getView()).getListModel().getDataEntityType().getName();
        HRBaseServiceHelper helper = new HRBaseServiceHelper(formId);
        boolean isOriginalTpl =
                HisModelGeneralService.getInstance().isOriginalTpl(((IListView) this.getView()).getListModel().getDataEntityType().getName());
        // Current numbers and names are queried only when the list entity is not an original
        // template; otherwise an empty map is returned and the current columns stay blank.
        if (!isOriginalTpl) {
            DynamicObjectCollection currentData =
                    helper.queryOriginalCollection("id, number, name",
                            new QFilter[]{new QFilter("id", "in", boIds)});
            // The merge function keeps the first row if an id repeats, so toMap cannot throw on
            // duplicate keys.
            return currentData.stream().collect(Collectors.toMap(data -> data.get("id"), data -> data,
                    (oldValue, newValue) -> oldValue));
        }
        return Maps.newHashMapWithExpectedSize(16);
    }

    /**
     * 设置列表行记录中的当前版本编码、名称
     *
     * @param event            事件
     * @param currentDataMap 查询出来的当前版本编码\名称
     */
    public void setCurrentNumberAndCurrentName(PackageDataEvent event,
                                               Map<Object, DynamicObject> currentDataMap) {
        // Only the dynamic text columns take a value here; the keys matched below are those given
        // to the columns by addCurrentGroup.
        if (event.getSource() instanceof DynamicTextColumnDesc) {
            DynamicTextColumnDesc col = (DynamicTextColumnDesc) event.getSource();
            // Rows are matched to the map from queryCurrentNumberAndName by boid, so every version
            // row of one object shows the same current number and name.
            Object boId = event.getRowData().get("boid");
            if (currentDataMap == null) {
                return;
            }
            if ("currentnumforhis".equals(col.getKey())) {
                if (currentDataMap.get(boId) != null) {
                    event.setFormatValue(currentDataMap.get(boId).get("number"));
                }
            } else if ("currentnameforhis".equals(col.getKey())) {
                if (currentDataMap.get(boId) != null) {
                    event.setFormatValue(currentDataMap.get(boId).get("name"));
                }
            }
        }
    }

    /**
     * 处理生成多版本数据F7版本节点列表列
     *
     * @param args           列表列
     * @param isFromFilterPanel 是否是过滤面板
     */
    public void createVersionF7Column(BeforeCreateListColumnsArgs args, boolean isFromFilterPanel) {
        HisModelF7PageParam hisModelF7PageParam = getHisModelF7PageParam();
        // For a plain business-object picker the columns are left as designed, unless the call
        // comes from the filter panel.
        if (hisModelF7PageParam.getBoDataF7() && !isFromFilterPanel) {
            return;
        }
        List<IListColumn> columnList = args.getListColumns();
        List<ListColumnGroup> listGroupColumns = args.getListGroupColumns();
        // If either group already exists the columns were rebuilt before, and running again would
        // duplicate them, so the method stops.
        boolean isExistsGroupCol = listGroupColumns.stream()
                .anyMatch(group -> HRStringUtils.equals(HIS_BUS_FIELD_GRP, group.getKey())
                        || HRStringUtils.equals(CUR_FIELD_GRP, group.getKey()));
        if (isExistsGroupCol) {
            return;
        }
        List<Map<String, String>> businessColumns =
                Lists.newArrayListWithCapacity(args.getListColumns().size());
        Map<String, String> dynamicTextColKeyMap = Maps.newHashMapWithExpectedSize(16);
        // Every column loses its fixed flag; only visible grid columns other than the sequence
        // column are remembered for rebuilding.
        for (IListColumn col : args.getListColumns()) {
            col.setFixed(false);
            if (HRStringUtils.equals(GRID_VIEW, col.getParentViewKey())
                    && col.getVisible() != 0
                    && !HRStringUtils.equals(FSEQ, col.getFieldName())) {
                Map<String, String> map = new HashMap<>(16);
                // A dynamic text column also keeps its format expression, so it can be recreated
                // as a dynamic column further on.
                if (col instanceof DynamicTextListColumn) {
                    map.put(KEY, ((DynamicTextListColumn) col).getKey());
                    dynamicTextColKeyMap.put(((DynamicTextListColumn) col).getKey(),
                            ((DynamicTextListColumn) col).getFormatExpression());
                } else {
                    map.put(KEY, col.getListFieldKey());
                }
                map.put(CAPTION, col.getCaption().getLocaleValue());
                businessColumns.add(map);
            }
        }
        // The predicate matches the one used when collecting, so exactly the remembered columns
        // are removed; the sequence column and columns of other views stay.
        args.getListColumns()
                .removeIf(
                        listCol ->
                                !HRStringUtils.equals(FSEQ, listCol.getFieldName())
                                        && HRStringUtils.equals(GRID_VIEW, listCol.getParentViewKey())
                                        && listCol.getVisible() != 0);

        // 添加BOID及版本号列
        addVersionNumAndBoIdCol(columnList, true);

        // 遍历添加分组业务列
        businessColumns.forEach(
                businessColumn -> {
                    Object listColumn;
                    // A key found in the dynamic map is rebuilt with its saved format expression;
                    // any other key becomes a plain list column bound to the grid.
                    if (dynamicTextColKeyMap.containsKey(businessColumn.get(KEY))) {
                        listColumn =
                                listProcessor.createDynamicTextListColumn(
                                        businessColumn.get(KEY),
                                        businessColumn.get(CAPTION),
                                        dynamicTextColKeyMap.get(businessColumn.get(KEY)),
                                        (Container) getView().getControl(GRID_VIEW));
                    } else {
                        listColumn =
                                listProcessor.createListColumn(
                                        businessColumn.get(KEY),
                                        businessColumn.get(CAPTION),
                                        (Container) getView().getControl(GRID_VIEW));
                    }
                    // The columns are appended in the order they were collected, so the designed
                    // order of the business columns is kept.
                    columnList.add((IListColumn) listColumn);
                });

        // 添加版本生效日期、失效日期、版本状态列
        addVersionF7Col(columnList);
        // addHisGroup must run before addCurrentGroup: it moves every column present at that
        // moment into the version group, and the current number and name columns are added
        // afterwards so they stay in their own group.
        if (hisModelF7PageParam.getShowCurrentNumAndName()) {
            // 添加多版本数据业务信息字段分组
            addHisGroup(args);
            // 添加多版本数据当前版本编码、名称列
            addCurrentGroup(args);
        }
    }

    /**
     * 处理构造多版本数据F7版本节点过滤条件
     *
     * @param evt SetFilterEvent事件
     */
    public void handleSetVersionF7QFilters(SetFilterEvent evt) {
        List<QFilter> qFilters = evt.getQFilters();
        HisModelF7PageParam hisModelF7PageParam = getHisModelF7PageParam();
        // 重置模糊搜索过滤条件
        resetFuzzySearchQFilter(evt, hisModelF7PageParam);
        // 构造版本生效日期过滤条件
        QFilter effDateQFilter = getEffDateQFilter(hisModelF7PageParam);
        // A null date filter means no date was given and default dates are off, so all date ranges
        // are shown.
        if (effDateQFilter != null) {
            qFilters.add(effDateQFilter);
        }

        // 添加非当前版本过滤条件
        qFilters.add(
                new QFilter("iscurrentversion", "=", Boolean.FALSE)
                        .and(
                                new QFilter(
                                        "datastatus", "in", HisModelDataStatusEnum.availableStatus())));
    }

    /**
     * 基础资料 enable 状态及 status 业务状态 过滤设置
     *
     * @param evt 事件
     */
    public void handleEnableAndStatusQFilters(SetFilterEvent evt) {
        HisModelF7PageParam hisModelF7PageParam = getHisModelF7PageParam();

        List<QFilter> qFilters = evt.getQFilters();
        BillList billList = (BillList) evt.getSource();
        Map<String, IDataEntityProperty> fields = billList.getEntityType().getFields();

        // 基础资料 enable 控制
        if (fields.containsKey("enable")) {
            // showDisable starts equal to showUsed; it is replaced by the checkbox value only when
            // that control exists on the page.
            boolean showUsed = hisModelF7PageParam.getShowUsed();
            boolean showDisable = showUsed;
            if (getView().getControl("isshowdisabled") != null) {
                showDisable = (boolean) getModel().getValue("isshowdisabled");
            }
            Optional<QFilter> enableQFilter =
                    qFilters.stream().filter(qFilter -> qFilter != null &&"enable".equals(qFilter.getProperty()))
                            .findAny();

            // Disabled rows are added only when the page is not in show-used mode and the user
            // asked for them; an existing enable filter is widened with enable = 0, otherwise
            // enable is 1 or 0.
            if (!showUsed && showDisable) {
                if (enableQFilter.isPresent()) {
                    // The widened filter is not stored back, so this relies on or() changing the
                    // filter held in the event's list.
                    enableQFilter.get().or(new QFilter("enable", "=", "0"));
                } else {
                    QFilter enableFilter = new QFilter("enable", "=", "1");
                    qFilters.add(enableFilter.or(new QFilter("enable", "=", "0")));
                }
            } else if (!enableQFilter.isPresent()) {
                // 未设置 enable 过滤条件时，只显示可用数据
                QFilter enableFilter = new QFilter("enable", "=", "1");
                qFilters.add(enableFilter);
            }
        }

        // 业务状态 控制 (未设置 status 过滤条件时，
        // 缺省只显示 status='C' 「已审核」的数据)
        Optional<QFilter> statusQFilter =
                qFilters.stream().filter(qFilter -> qFilter != null && "status".equals(qFilter.getProperty()))
                        .findAny();
        // The status default is added only when the entity has a status field and no earlier code
        // set a status filter, so a caller's own status filter always wins.
        if (fields.containsKey("status") && !statusQFilter.isPresent()) {
            QFilter statusFilter = new QFilter("status", "=", "C");
            qFilters.add(statusFilter);
        }
    }

    /**
     * 根据F7页面传递的生效日期字段类型、是否使用默认生效日期获取生效日期过滤条件
     *
     * @param hisModelF7PageParam f7页面接收参数
     * @return 版本过滤条件
     */
    private QFilter getEffDateQFilter(HisModelF7PageParam hisModelF7PageParam) {
        QFilter effDateQFilter;
        // 0. 如果生效日期字段类型是单生效日期
        if (HRStringUtils.equals(hisModelF7PageParam.getEffDateFieldType(), "effDate")) {
            Date modelEffectDate = (Date) getModel().getValue("effectdate");
            // The date comes first from changeDateMap, then from the model field, then from the
            // page parameter.
            modelEffectDate =
                    Optional.ofNullable(changeDateMap.get("changeDate")).orElse(modelEffectDate);
            if (modelEffectDate == null) {
                modelEffectDate = this.transDate(hisModelF7PageParam.getEffectDate());
            }

            // With no date from any source and default dates turned off, no date filter is
            // applied.
            if (modelEffectDate == null && !hisModelF7PageParam.getUseDefaultDate()) {
                return null;
            }
            // With default dates on and no date, today is used.
            modelEffectDate = Optional.ofNullable(modelEffectDate).orElseGet(Date::new);

            // 设置生效日期时分秒为0
            Calendar cal = Calendar.getInstance();
            cal.setTime(modelEffectDate);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            modelEffectDate = cal.getTime();
            // Writing the normalized date back makes the field show the date that the filter
            // actually used.
            getModel().setValue("effectdate", modelEffectDate);
            // 1. 构造单生效日期过滤条件
            effDateQFilter = new QFilter("bsed", "<=", modelEffectDate);
            effDateQFilter.and(new QFilter("bsled", ">=", modelEffectDate));
        } else {
            Date effDateStart = (Date) getModel().getValue("effdatestart");
            Date effDateEnd = (Date) getModel().getValue("effdateend");
            // Each bound is taken from changeDateMap first, then from the model.
            effDateStart =
                    Optional.ofNullable(changeDateMap.get("changeDateStart")).orElse(effDateStart);
            effDateEnd = Optional.ofNullable(changeDateMap.get("changeDateEnd")).orElse(effDateEnd);
            // If either bound is missing, both are replaced by the page parameters, so a
            // half-filled range in the model is dropped.
            if (effDateStart == null || effDateEnd == null) {
                effDateStart = this.transDate(hisModelF7PageParam.getEffDateStart());
                effDateEnd = this.transDate(hisModelF7PageParam.getEffDateEnd());
            }
            effDateQFilter =
                    getVersionDateRangeQFilter(
                            effDateStart, effDateEnd, hisModelF7PageParam.getUseDefaultDate());
        }
        return effDateQFilter;
    }

    /**
     * 获取生效日期范围过滤条件
     *
     * @param effDateStart    生效开始日期
     * @param effDateEnd      生效结束日期
     * @param isUseDefaultDate 是否使用默认生效日期
     * @return 版本过滤条件
     */
    private QFilter getVersionDateRangeQFilter(
            Date effDateStart, Date effDateEnd, boolean isUseDefaultDate) {
        // With neither bound set and default dates off there is no range filter; if default dates
        // are on, or one bound is known, the missing bounds are filled in below.
        if (effDateStart == null && effDateEnd == null && !isUseDefaultDate) {
            return null;
        }
        // 版本生效日期字段为空：系统日期视为生效日期（0时0分0秒）；版本失效日期字段为空：TimeLineServiceUtil.getMaxEffEndDate()
        if (effDateStart == null) {
            // The raw zone offset is added before taking the remainder, so the remainder is the
            // milliseconds since local midnight. At 02:00 UTC in a zone at +8h, (2h + 8h) mod 24h
            // = 10h, and subtracting 10h gives 16:00 UTC of the previous day, which is 00:00 local
            // time.
            long current = System.currentTimeMillis();
            long dayTime = current - (current + TimeZone.getDefault().getRawOffset()) % (24 * 60 * 60 * 1000);
            effDateStart = new Date(dayTime);
        }
        if (effDateEnd == null) {
            // An open end takes the latest effective end date from TimeLineServiceUtil.
            effDateEnd = TimeLineServiceUtil.getMaxEffEndDate();
        }
        // The filled-in bounds are written back to the fields only when a view is present.
        if (getView() != null) {
            getModel().setValue("effdatestart", effDateStart);
            getModel().setValue("effdateend", effDateEnd);
        }
        // 1. 构造日期范围过滤条件
        QFilter effDateQFilter = new QFilter("bsled", ">=", effDateStart);
        effDateQFilter.and(new QFilter("bsed", "<=", effDateEnd));
        return effDateQFilter;
    }

    /**
     * 重置模糊搜索过滤条件
     *
     * @param evt              事件
     * @param hisModelF7PageParam 多版本F7页面对应参数信息
     */
    private void resetFuzzySearchQFilter(SetFilterEvent evt, HisModelF7PageParam hisModelF7PageParam) {
        // The rewrite applies only when current number and name are shown, because a user's search
        // text may then refer to the current version instead of the historical row.
        if (!hisModelF7PageParam.getShowCurrentNumAndName()) {
            return;
        }
        // The collected list is new, but its filters are the same objects as in the event.
        List<QFilter> currentQFilters = evt.getQFilters().stream().filter(qFilter -> qFilter != null && "ftlike".equals(qFilter.getCP())).collect(Collectors.toList());
        if (!currentQFilters.isEmpty()) {
            IListView view = (IListView) getView();
            HRBaseServiceHelper helper =
                    new HRBaseServiceHelper(view.getListModel().getDataEntityType().getName());
            // 修改该模糊搜索条件为对应为：当前版本【业务ID】
            QFilter versionQFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
            currentQFilters.add(versionQFilter);
            DynamicObjectCollection boCol =
                    helper.queryOriginalCollection("id", currentQFilters.toArray(new QFilter[0]));
            // Any version row whose boid belongs to such an object then matches, even if its own
            // historical values do not.
            QFilter newSearchFilter =
                    new QFilter("boid", "in", boCol.stream().map(bo -> bo.get("id")).collect(Collectors.toSet()));
            // Each search filter in the event is widened in place with an OR on those boids, so
            // rows that match either way are kept.
            currentQFilters.forEach(qFilter -> qFilter.or(newSearchFilter));
        }
    }

    /**
     * 添加版本号列及业务ID列
     *
     * @param columnList    列表列
     * @param showVersionNum 是否显示版本号
     */
    public void addVersionNumAndBoIdCol(List<IListColumn> columnList, boolean showVersionNum) {
        // 设置多版本节点默认排序为未排序
        columnList.forEach(column -> column.setOrder(SortType.NotOrder.name()));
        // 添加BOID
        ListColumn colBoId =
                listProcessor.createListColumn(
                        "boid", ResManager.loadKDString("业务ID", "HisModelF7Processor_1",
                                "hrmp-hbp-formplugin"), (Container) getView().getControl(GRID_VIEW));
        // The boid column stays hidden but sorts ascending, so versions of one business object are
        // listed together.
        colBoId.setVisible(0);
        colBoId.setOrder(SortType.ASC.name());
        columnList.add(colBoId);
        // 添加版本号
        ListColumn colVersion =
                listProcessor.createListColumn(
                        "hisversion", ResManager.loadKDString("版本号", "HisModelF7Processor_2",
                                "hrmp-hbp-formplugin"), (Container) getView().getControl(GRID_VIEW));
        // When version numbers are not shown, the column is still added but hidden.
        if (!showVersionNum) {
            colVersion.setVisible(0);
        }
        // The version number is placed at index 0 so it is the first column of the list.
        columnList.add(0, colVersion);
    }

    /**
     * 添加多版本数据版本节点的生效日期、失效日期、版本状态字段
     *
     * @param columnList 列表列
     */
    public void addVersionF7Col(List<IListColumn> columnList) {
        // Each of these three columns is added only when no column already has that field key, so
        // repeated calls never duplicate them.
        if (columnList.stream().noneMatch(column -> HRStringUtils.equals(column.getListFieldKey(), "bsed"))) {
            ListColumn colBsed =
                    listProcessor.createListColumn(
                            "bsed", ResManager.loadKDString("生效日期", "HisModelF7Processor_3",
                                    "hrmp-hbp-formplugin"), (Container) getView().getControl(GRID_VIEW));
            columnList.add(colBsed);
        }
        if (columnList.stream().noneMatch(column -> HRStringUtils.equals(column.getListFieldKey(), "bsled"))) {
            ListColumn colBsled =
                    listProcessor.createListColumn(
                            "bsled", ResManager.loadKDString("失效日期", "HisModelF7Processor_4",
                                    "hrmp-hbp-formplugin"), (Container) getView().getControl(GRID_VIEW));
            columnList.add(colBsled);
        }
        if (columnList.stream().noneMatch(column -> HRStringUtils.equals(column.getListFieldKey(), "datastatus"))) {
            ListColumn colDataStatus =
                    listProcessor.createListColumn(
                            "datastatus", ResManager.loadKDString("版本状态", "HisModelF7Processor_5",
                                    "hrmp-hbp-formplugin"), (Container) getView().getControl(GRID_VIEW));
            columnList.add(colDataStatus);
        }
    }

    /**
     * 添加多版本数据业务信息字段的分组
     *
     * @param args 列表列
     */
    private void addHisGroup(BeforeCreateListColumnsArgs args) {
        LocaleString displayName =
                ((IListView) getView()).getListModel().getDataEntityType().getDisplayName();
        // Caption is the entity's display name formatted into the localized "%s版本" text; visible
        // value 11 is used for both groups.
        ListColumnGroup hisGroup = new ListColumnGroup();
        hisGroup.setKey(HIS_BUS_FIELD_GRP);
        hisGroup.setName(
                new LocaleString(
                        String.format(
                                ResManager.loadKDString(
                                        "%s版本", "HisModelF7Processor_6", "hrmp-hbp-formplugin"),
                                displayName.getLocaleValue())));
        hisGroup.setParentViewKey(GRID_VIEW);
        hisGroup.setVisible(11);
        // Every column except the sequence and boid columns is moved under this group, including
        // the version number and date columns added earlier.
        args.getListColumns()
                .forEach(
                        col -> {
                            if (HRStringUtils.equals(FSEQ, col.getFieldName())
                                    || HRStringUtils.equals("boid", col.getFieldName())) {
                                // continue
                                return;
                            }
                            col.setParentViewKey(HIS_BUS_FIELD_GRP);
                            col.setParent(hisGroup);
                            // Other column types get the group as parent and parent view key but
                            // are not added to the group's items.
                            if (col instanceof ListColumn || col instanceof DynamicTextListColumn) {
                                hisGroup.getItems().add((Control) col);
                            }
                        });
        args.addListColumnGroup(hisGroup);
    }

    /**
     * 添加当前版本信息分组及名称、编码列
     *
     * @param args 列表列
     */
    private void addCurrentGroup(BeforeCreateListColumnsArgs args) {
        LocaleString displayName =
                ((IListView) getView()).getListModel().getDataEntityType().getDisplayName();
        // The current group is captioned with the bare entity display name, unlike the version
        // group.
        ListColumnGroup currentGroup = new ListColumnGroup();
        currentGroup.setKey(CUR_FIELD_GRP);
        currentGroup.setName(displayName);
        currentGroup.setParentViewKey(GRID_VIEW);
        currentGroup.setVisible(11);
        DynamicTextListColumn currentName =
                createDynamicListColumn("currentnameforhis", ResManager.loadKDString
                        ("名称", "HisModelF7Processor_7", "hrmp-hbp-formplugin"));
        currentName.setParent(currentGroup);
        // The name column is inserted at index 0 and then the number column is inserted before it,
        // so the list starts with number and then name.
        args.getListColumns().add(0, currentName);
        DynamicTextListColumn currentNum =
                createDynamicListColumn("currentnumforhis",
                        ResManager.loadKDString("编码", "HisModelF7Processor_8", "hrmp-hbp-formplugin"));
        currentNum.setParent(currentGroup);
        args.getListColumns().add(0, currentNum);
        // Items are added number first and then name, matching the column order above.
        currentGroup.getItems().add(currentNum);
        currentGroup.getItems().add(currentName);
        args.addListColumnGroup(currentGroup);
    }

    /**
     * 创建动态列
     *
     * @param key     标识
     * @param caption 标题
     * @return 动态文本字段
     */
    private DynamicTextListColumn createDynamicListColumn(String key, String caption) {
        // The key and list field key are both set to the given key, so
        // setCurrentNumberAndCurrentName can recognize the column.
        DynamicTextListColumn dyCol = new DynamicTextListColumn();
        dyCol.setCaption(new LocaleString(caption));
        dyCol.setKey(key);
        dyCol.setListFieldKey(key);
        // Unlike the rebuilt business columns, these are fixed and centered, and they use visible
        // value 63.
        dyCol.setVisible(63);
        dyCol.setParentViewKey(CUR_FIELD_GRP);
        dyCol.setTextAlign("center");
        dyCol.setFixed(true);
        // 排在所有字段列前面
        dyCol.setSeq(0);
        return dyCol;
    }

    /**
     * 获取当前多版本F7页面的参数
     *
     * @return f7页面接收参数
     */
    public HisModelF7PageParam getHisModelF7PageParam() {
        ListShowParameter listParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // A new object is built on each call, with nothing cached, so every caller reads the
        // current show parameters.
        HisModelF7PageParam hisModelF7PageParam = new HisModelF7PageParam();
        hisModelF7PageParam.setBoDataF7(isBoF7());
        hisModelF7PageParam.setShowEffDateControl(
                (Boolean) listParameter.getCustomParam("isShowEffDateControl"));
        // useDefaultDate is set only when the caller passed it; otherwise the object keeps its own
        // default.
        Boolean useDefaultDate = (Boolean) listParameter.getCustomParam("useDefaultDate");
        if (useDefaultDate != null) {
            hisModelF7PageParam.setUseDefaultDate(useDefaultDate);
        }
        hisModelF7PageParam.setShowCurrentNumAndName(
                (Boolean) listParameter.getCustomParam("isShowCurrentNumAndName"));
        hisModelF7PageParam.setEffDateFieldType(
                (String) listParameter.getCustomParam("effDateFieldType"));
        hisModelF7PageParam.setBsedField((String) listParameter.getCustomParam("bsedField"));
        hisModelF7PageParam.setShowDisableData(
                (Boolean) listParameter.getCustomParam("isShowDisableData"));
        // Show-used mode comes from the list show parameter itself, not from a custom parameter.
        hisModelF7PageParam.setShowUsed(listParameter.isShowUsed());
        hisModelF7PageParam.setListFilterType((String) listParameter.getCustomParam("listFilterType"));
        hisModelF7PageParam.setHisFuzzyConfig((String) listParameter.getCustomParam("hisFuzzyConfig"));
        // The three date parameters may arrive as Date objects or as strings; transDate turns both
        // into Date.
        hisModelF7PageParam.setEffDateStart(transDate(listParameter.getCustomParam("effdatestart")));
        hisModelF7PageParam.setEffDateEnd(transDate(listParameter.getCustomParam("effdateend")));
        hisModelF7PageParam.setEffectDate(transDate(listParameter.getCustomParam("effectdate")));
        return hisModelF7PageParam;
    }

    /**
     * 将object转换为date
     */
    private Date transDate(Object transDate) {
        // Only Date and String values are expected here.
        if (transDate == null) {
            return null;
        }
        if (transDate instanceof Date) {
            return (Date) transDate;
        } else {
            Date date = null;
            try {
                date = HRDateTimeUtils.parseDate((String) transDate);
            } catch (ParseException ex) {
                LOGGER.error(ex);
            }
            return date;
        }
    }

    public Map<String, Date> getChangeDateMap() {
        // The live map is returned, not a copy; entries put in it override the model dates on the
        // next filter build.
        return changeDateMap;
    }

    /**
     * 是否使用多版本F7标准模板
     *
     * @return 是否使用多版本F7标准模板，true:是，false:否
     */
    public boolean isUseHisF7Tpl() {
        // A page that is not an F7 never counts as using the template, and that result is not
        // cached.
        if (!listProcessor.isF7()) {
            return false;
        }
        // The decision is computed once per processor instance and reused afterwards.
        if (isUseHisF7Tpl == null) {
            String f7Tpl = getView().getEntityId();
            // The two standard template ids answer true without a metadata query.
            if (HRStringUtils.equals(f7Tpl, "hbp_histemplatetreelistf7")
                    || HRStringUtils.equals(f7Tpl, "hbp_hislistf7")) {
                isUseHisF7Tpl = true;
            } else {
                // Otherwise the form metadata is queried for a form with this number whose
                // inheritpath starts with either of the two given prefixes.
                HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_formmeta");
                isUseHisF7Tpl =
                        helper.isExists(
                                new QFilter[]{
                                        new QFilter("number", "=", f7Tpl),
                                        new QFilter("inheritpath", "like", "f6a9f186000001ac,20O0WEOUWER5%")
                                                .or(
                                                        new QFilter(
                                                                "inheritpath",
                                                                "like",
                                                                "3302d6ea00000bac,/D11RSB5RYRR,22FPFM66SJ0F%"))
                                });
            }
        }
        return isUseHisF7Tpl;
    }

    public void changeHisListBdQFilter(String dataEntityType, List<QFilter> qFilters) {
        HisModelListProcessor.changeHisListBdQFilter(dataEntityType, qFilters);
    }

    public void changeHisListBdQFilter2(String dataEntityType, List<QFilter> qFilters) {
        HisModelListProcessor.changeHisListBdQFilter2(dataEntityType, qFilters);
    }
}
