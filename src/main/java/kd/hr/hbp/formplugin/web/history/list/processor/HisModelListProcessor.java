/*
 * Supports a history-model list page. It controls toolbar visibility, detects lookup (F7) mode,
 * builds list columns, opens the history import page, and replaces the common filter with a single
 * version-status filter. The entity config is loaded lazily and cached, while the audit setting is
 * re-read from HRBaseDataConfigUtil on each call. getFilterStyleFromMetaData maps a field to the
 * style strings "boDataFilter" or "versionFilter" from a serialized search-type object in the page
 * cache. The static helpers rewrite id-based QFilters so they target the business-object id
 * (fboid/boid) instead of the row id.
 */
package kd.hr.hbp.formplugin.web.history.list.processor;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.service.history.HisModelCommonService;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.constants.history.EnumHisF7SearchType;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.constants.history.HisModelTypeEnum;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.hr.hbp.common.model.history.HisEntityF7SearchTypeBo;
import kd.hr.hbp.common.model.history.HisFieldF7SearchTypeBo;
import kd.hr.hbp.common.model.history.HisModelEntityConfig;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.history.form.processor.HisModelBaseProcessor;
import kd.sdk.annotation.SdkInternal;

/**
 * HRHIS列表处理器
 */
@SdkInternal
public class HisModelListProcessor extends HisModelBaseProcessor {


    /**
     * Loaded on first access through getHisModelEntityConfig and reused; it supplies the model
     * type that drives button visibility and the status filter options.
     */
    private HisModelEntityConfig hisModelEntityConfig = null;

    public HisModelListProcessor(AbstractFormPlugin plugIn) {
        super(plugIn);
    }

    public HisModelEntityConfig getHisModelEntityConfig() {
        if (hisModelEntityConfig == null) {
            hisModelEntityConfig = HisModelCommonService.getInstance().getEntityConfigWithException(getEntityNumber());
        }
        return hisModelEntityConfig;
    }

    public boolean isNeedAudit() {
        Map<String, Object> status = HRBaseDataConfigUtil.getStatus(getEntityNumber());
        // Not cached: each call reads the entity's current audit setting again.
        return (Boolean) status.get("auditcheck");
    }

    public void handleBtnVisible() {
        // 如果不是历史反馈主页，那么变更记录为隐藏状态
        if (getHisPageEnum() == HisPageEnum.NOT_HIS_PAGE) {
            getView().setVisible(false, "btlnewhisversion", "btlhiscompare", "tblconfrimchange");
            String entityNumber = getEntityNumber();
            Map<String, Object> status = HRBaseDataConfigUtil.getStatus(entityNumber);
            boolean needAudit = (Boolean) status.get("auditcheck");
            String enableStatus = (String) status.get("enablestatus");
            boolean visible = needAudit && HRStringUtils.equals(enableStatus, "10");
            getView().setVisible(visible, "tblunaudit");
        } else {
            // 新建历史版本的可见性
            getView().setVisible(getHisModelEntityConfig().getModelType() == HisModelTypeEnum.NO_INTERRUPTION_NO_OVERLAP, "btlnewhisversion");
            // 与主页一致的功能隐藏
            getView().setVisible(false, "tblnew", "tblsubmit", "tblaudit", "tbldisable", "baritemap", "bar_manage", "tblassign");
            // 根据是否需要审核决定删除和确认变更按钮的可见性
            getView().setVisible(isNeedAudit(), "tbldel", "tblconfrimchange");
        }

    }

    public boolean isF7() {
        boolean isLookup = false;
        // Only a ListShowParameter carries the lookup flag; any other parameter type is treated as
        // not F7.
        if (this.getView().getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
            isLookup = listShowParameter.isLookUp();
        }
        return isLookup;
    }

    public HisPageEnum getHisPageEnum() {
        String hisPage = (String) getView().getFormShowParameter().getCustomParam("hisPage");
        // A missing or empty hisPage parameter means a normal page.
        if (HRStringUtils.isEmpty(hisPage)) {
            return HisPageEnum.NOT_HIS_PAGE;
        }
        return HisPageEnum.getEnum(hisPage);
    }

    public DynamicTextListColumn createDynamicTextListColumn(String key, String caption, String formatExpression, Container parent) {
        DynamicTextListColumn column = new DynamicTextListColumn();
        column.setKey(key);
        column.setParentViewKey(parent.getKey());
        column.setParent(parent);
        column.setCaption(new LocaleString(caption));
        column.setVisible(63);
        column.setFormatExpression(formatExpression);
        column.setSeq(5);
        return column;
    }

    /**
     * Sets the parent container, then delegates to the private overload, which fills caption, key,
     * list field key and field name from the same key.
     */
    public ListColumn createListColumn(String key, String caption, Container parent) {
        ListColumn col = new ListColumn();
        col.setParentViewKey(parent.getKey());
        col.setParent(parent);
        return this.createListColumn(col, key, caption);
    }

    private ListColumn createListColumn(ListColumn col, String key, String caption) {
        col.setCaption(new LocaleString(caption));
        col.setKey(key);
        col.setListFieldKey(key);
        col.setFieldName(key);
        col.setVisible(63);
        return col;
    }

    /**
     * Same column setup as the private overload, but without a parent container.
     */
    public ListColumn createListColumn(String key, String caption) {
        ListColumn col = new ListColumn();
        col.setCaption(new LocaleString(caption));
        col.setKey(key);
        col.setListFieldKey(key);
        col.setFieldName(key);
        col.setVisible(63);
        return col;
    }

    protected String getFilterStyleFromMetaData(String fieldName, IPageCache pageCache) {
        // The cache entry is a JSON HisEntityF7SearchTypeBo; a missing entry, empty field name,
        // failed parse or null list each fall back to "boDataFilter".
        String key = pageCache.get("searchTypeBo");
        if (HRStringUtils.isEmpty(key)) {
            return "boDataFilter";
        }
        if (HRStringUtils.isEmpty(fieldName)) {
            return "boDataFilter";
        }
        HisEntityF7SearchTypeBo hisEntityF7SearchTypeBo = SerializationUtils.fromJsonString(key, HisEntityF7SearchTypeBo.class);
        if (hisEntityF7SearchTypeBo == null) {
            return "boDataFilter";
        } else {
            List<HisFieldF7SearchTypeBo> boList = hisEntityF7SearchTypeBo.getHisFieldF7SearchTypeBoList();
            if (boList == null) {
                return "boDataFilter";
            }
            // The list is scanned in order and the first matching entry decides the style.
            for (HisFieldF7SearchTypeBo fieldF7SearchTypeBo : boList) {
                // 处理分录里面的字段的情况
                if (fieldF7SearchTypeBo.isEntryField()) {
                    // Entry fields are compared without their entry prefix; for example, full name
                    // "entry1.org" with entry number "entry1" matches fieldName "org".
                    String entryFieldName = fieldF7SearchTypeBo.getFullFieldName().replace(fieldF7SearchTypeBo.getEntryNumber() + ".", "");
                    if (HRStringUtils.equals(entryFieldName, fieldName)) {
                        // A BY_BO search type maps to "boDataFilter", and any other type maps to
                        // "versionFilter".
                        return HRStringUtils.equals(fieldF7SearchTypeBo.getSearchType(), EnumHisF7SearchType.BY_BO.getType()) ? "boDataFilter" : "versionFilter";
                    }
                }
                if (HRStringUtils.equals(fieldF7SearchTypeBo.getFullFieldName(), fieldName)) {
                    return HRStringUtils.equals(fieldF7SearchTypeBo.getSearchType(), EnumHisF7SearchType.BY_BO.getType()) ? "boDataFilter" : "versionFilter";
                }
            }
        }
        return "boDataFilter";
    }

    public void openHisImportStartPage() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hbp_hisimportstart");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("ServiceAppId", getView().getFormShowParameter().getAppId());
        parameter.setCustomParam("CheckRightAppId", getView().getFormShowParameter().getCheckRightAppId());
        // The entity number comes from the billlistap list model and serves as both the bill form
        // and the permission entity.
        String entityNumber = ((BillList) this.getView().getControl("billlistap")).getListModel().getDataEntityType().getName();
        parameter.setCustomParam("BillFormId", entityNumber);
        parameter.setCustomParam("RealPermissionEntityId", entityNumber);
        parameter.setCustomParam("ListName", this.getView().getFormShowParameter().getFormName());
        parameter.setCustomParam("PermissionItemId", getView().getFormShowParameter().getPermissionItemId());
        parameter.setCustomParam("ListName", this.getView().getFormShowParameter().getFormName());
        // The plugins configured on the entity's importdata operation are forwarded to the import
        // page.
        Map<String, Object> opMap = EntityMetadataCache.getDataEntityOperate(entityNumber, "importdata");
        Map<String, Object> opParameter = (Map) opMap.get("parameter");
        parameter.setCustomParam("plugins", opParameter.get("plugins"));
        // The callback is keyed by the import form id so the plugin can tell this page's close
        // event apart from others.
        parameter.setCloseCallBack(new CloseCallBack(this.getPlugIn(), "hbp_hisimportstart"));
        this.getView().showForm(parameter);
    }

    public void initFilterContainer(FilterContainerInitArgs args) {
        // All preset common filter columns are discarded, leaving only the version-status column
        // built below.
        List<FilterColumn> filterColumns = args.getCommonFilterColumns();
        // 清空所有公共筛选字段
        filterColumns.clear();
        boolean needAudit = this.isNeedAudit();
        // 增加版本状态：数据状态
        CommonFilterColumn filterColumn = new CommonFilterColumn();
        filterColumn.setFieldName("datastatus");
        filterColumn.setCaption(new LocaleString(ResManager.loadKDString("版本状态", "HisModelListProcessor_1", "hrmp-hbp-formplugin", new Object[0])));
        List<ComboItem> combos = getDataStatusFilterComboItems(needAudit);
        filterColumn.setComboItems(combos);
        List<Object> defaultValues = getDataStatusFilterDefaultValues(needAudit);
        filterColumn.setDefaultValues(defaultValues);
        filterColumn.setMulti(Boolean.TRUE);
        filterColumn.setMustInput(Boolean.FALSE);
        filterColumn.setCustom(Boolean.TRUE);
        filterColumns.add(filterColumn);
        // Hides the scheme filter and card view, and cancels the pending loadSchemeList client
        // call so no scheme list loads into the hidden control.
        this.getView().setVisible(Boolean.FALSE, "schemefilterview", "cardview");
        IClientViewProxy viewProxy = this.getView().getService(IClientViewProxy.class);
        viewProxy.removeInvokeControlMethod("filtercontainerap", "loadSchemeList");
        // A previously cached custom filter is dropped so it does not carry over into the rebuilt
        // filter container.
        Object customObj = this.getView().getPageCache().get("customfilter");
        if (Objects.nonNull(customObj)) {
            this.getView().getPageCache().remove("customfilter");
        }

    }

    public boolean isSkipFilterContainerInit() {
        String isSkipFilterContainerInit = (String) getView().getFormShowParameter().getCustomParam("isSkipFilterContainerInit");
        // Only the exact string "true" skips initialization.
        return HRStringUtils.equals(isSkipFilterContainerInit, "true");
    }

    private List<ComboItem> getDataStatusFilterComboItems(boolean needAudit) {
        // 以selectboxfieldap顺序添加数据状态
        List<ComboItem> combos = Lists.newArrayListWithExpectedSize(3);
        // Options follow the order of the datastatus combo items in the entity metadata. Each
        // return inside the lambda skips only that item.
        List<ValueMapItem> valueMapItemList = ((ComboProp) EntityMetadataCache.getDataEntityType(getEntityNumber()).getFields().get("datastatus")).getComboItems();
        valueMapItemList.forEach(valueMapItem -> {
            // TEMP is offered only when auditing is on, and TO_BE_EFFECT is hidden for the
            // ONLY_ONE_EFFECT_VERSION model type.
            if (!needAudit && HRStringUtils.equals(valueMapItem.getValue(), HisModelDataStatusEnum.TEMP.getStatus())) {
                return;
            }
            if (getHisModelEntityConfig().getModelType() == HisModelTypeEnum.ONLY_ONE_EFFECT_VERSION && HRStringUtils.equals(valueMapItem.getValue(), HisModelDataStatusEnum.TO_BE_EFFECT.getStatus())) {
                return;
            }
            ComboItem item = new ComboItem();
            item.setCaption(valueMapItem.getName());
            item.setValue(valueMapItem.getValue());
            combos.add(item);

        });
        return combos;
    }

    private List<Object> getDataStatusFilterDefaultValues(boolean needAudit) {
        // 默认值以selectboxfieldap顺序添加数据状态
        List<Object> defaultValues = Lists.newArrayListWithCapacity(16);
        // For example, with auditing on and NO_INTERRUPTION_NO_OVERLAP the defaults are [TEMP,
        // EFFECTING, TO_BE_EFFECT]; with auditing off and any other model type they are
        // [EFFECTING, DISCARDED].
        if (needAudit) {
            defaultValues.add(HisModelDataStatusEnum.TEMP.getStatus());
        }
        defaultValues.add(HisModelDataStatusEnum.EFFECTING.getStatus());
        if (getHisModelEntityConfig().getModelType() == HisModelTypeEnum.NO_INTERRUPTION_NO_OVERLAP) {
            defaultValues.add(HisModelDataStatusEnum.TO_BE_EFFECT.getStatus());
        } else {
            defaultValues.add(HisModelDataStatusEnum.DISCARDED.getStatus());
        }
        return defaultValues;
    }

    // 将按主键id的过滤条件转换为按boid过滤
    public static void changeHisListBdQFilter(String entityNum, List<QFilter> qFilters) {
        // Two passes run. The first handles top-level filters whose property mentions an inner
        // join to the entity's "_u" table; the second, changeHisListBdQFilter2, walks nested
        // filters for id conditions.
        String alias = EntityMetadataCache.getDataEntityType((entityNum)).getAlias();
        String innerTable_u = getInnerTableU(alias);
        for (QFilter qFilter : qFilters) {
            if (qFilter != null) {
                changeQFilter(innerTable_u, qFilter);
            }
        }
        changeHisListBdQFilter2(entityNum, qFilters);
    }

    private static void changeQFilter(String innerTable_u, QFilter qFilter) {
        if (qFilter == null) {
            return;
        }
        String property = qFilter.getProperty();
        // The match is done on the lowercased property, for example "inner join t_x_u" for alias
        // "T_X", and then every whole-word "fid", in any case, in the property becomes "fboid".
        if (StringUtils.isNotEmpty(property) && property.toLowerCase().contains(innerTable_u)) {
            qFilter.__setProperty(property.replaceAll("(?i)\\bfid\\b","fboid"));
        }
    }
    public static void changeHisListBdQFilter2(String entityNum, List<QFilter> qFilters) {
        // Looks for "id" filters whose string value references the entity's "_u" table, and
        // retargets them to boid.
        String alias = EntityMetadataCache.getDataEntityType((entityNum)).getAlias();
        String table_u = getTableU(alias);
        for (QFilter qFilter : qFilters) {
            changeQFilter2(table_u, qFilter);
        }
    }

    private static void changeQFilter2(String table_u, QFilter qFilter) {
        if (qFilter == null) {
            return;
        }
        // Nested parts are recursed into first, and then the filter's own property is checked as
        // well.
        List<QFilter.QFilterNest> nests = qFilter.getNests(true);
        if (CollectionUtils.isNotEmpty(nests)) {
            for (QFilter.QFilterNest nest : nests) {
                changeQFilter2(table_u, nest.getFilter());
            }
        }
        String property = qFilter.getProperty();
        if (!HRStringUtils.equals(property, "id")) {
            return;
        }
        Object value = qFilter.getValue();
        // Only non-empty string values can name the table, so numeric or collection id values
        // are left unchanged.
        if (!(value instanceof String)) {
            return;
        }
        String strValue = (String)value;
        if (StringUtils.isEmpty(strValue)) {
            return;
        }
        // For example, alias "T_HR_X" gives "t_hr_x_u"; a value containing that text changes
        // the property from id to boid.
        if (strValue.toLowerCase().contains(table_u)) {
            qFilter.__setProperty("boid");
        }
    }

    private static String getTableU(String alias) {
        return (alias + "_u").toLowerCase();
    }

    private static String getInnerTableU(String alias) {
        return ("inner join " + alias + "_u").toLowerCase();
    }
}
