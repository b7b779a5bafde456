/*
 * A basedata field editor for formula result items that takes its lookup list, field values and
 * detail view from ResultItem objects cached in the page instead of from database queries.
 * getLookUpList checks the field setup first. getLookUpData then gets cached rows from
 * getFuzzySearchList, filters, sorts and pages them, and builds the column layout.
 * invokeLookUpList sends the result to the client, either to the entry control or to the field
 * itself. setItemValueByID resolves one item through FormulaCacheUtils. viewDetail finds the
 * cached ResultItem by id and opens a view-only form with that item passed as a custom parameter.
 */
package kd.hr.hbp.formplugin.web.formula.control;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.param.FuzzySearch;
import kd.bos.entity.param.ShowColumn;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.list.IMobileListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.formula.entity.item.ResultItem;
import kd.hr.hbp.business.service.formula.utils.FormulaCacheUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.StringUtils;

public class FormulaResultItemEdit extends BasedataEdit {

    /**
     * 重写getLookUpList方法，获取resultItem缓存数据
     */
    @Override
    @ExcludeFromJacocoGeneratedReport
    public void getLookUpList(List<Object> args) {

        // This throws KDBizException before any lookup if the base entity id is blank or no F7
        // list form is configured for it.
        checkNullException();
        if (args != null) {
            BasedataEntityType dt = this.getMainEntityType();
            // Without a main entity type, an empty map is still sent, so the client gets a reply
            // with no rows.
            if (dt == null) {
                this.invokeLookUpList(new HashMap(0));
            } else {
                Map<String, Object> data = getLookUpData(args, dt);
                invokeLookUpList(data);
            }
        }
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    protected void setItemValueByID(Object pk, int index, List<QFilter> baseQFilters) {
        IDataModel dataModel = getDataModel();
        BasedataProp property = (BasedataProp)dataModel.getProperty(getFieldKey());
        // The complex type of the bound basedata property is passed to the cache search to shape
        // the returned object.
        DynamicObjectType complexType = (DynamicObjectType) property.getComplexType();
        List<QFilter> qFilters = new ArrayList<>(1);
        // This builds an equality filter on id whose value is the text "id#" followed by the key.
        // Offset 0 and count 1 are passed with the caller's base filters.
        QFilter idFilter = new QFilter("id", "=", "id#" + String.valueOf(pk));
        qFilters.add(idFilter);
        List<DynamicObject> itemBySearch = FormulaCacheUtils.getResultItemBySearch(view, 0, 1, qFilters, false, true, complexType, baseQFilters);
        DynamicObject value = null;
        // If nothing matches, value stays null, so setValue clears the field.
        if (!CollectionUtils.isEmpty(itemBySearch)) {
            value = itemBySearch.get(0);
        }
        dataModel.setValue(property,dataModel.getDataEntity(),value);
    }

    /**
     * 重写viewDetail方法,改为检索缓存数据
     */
    @Override
    @ExcludeFromJacocoGeneratedReport
    public void viewDetail(Map<String, Object> param) {
        // The client must send rowKey as an Integer; the cast relies on it.
        int rowKey = (Integer)param.get("rowKey");
        Object pkObject = getPkId(rowKey);
        // An empty field only produces a tip and opens no form.
        if (pkObject == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先输入基础资料！", "BasedataEdit_7", "bos-form-core", new Object[0]));
        } else {
            ResultItem resultItem = FormulaCacheUtils.findResultItemById(String.valueOf(pkObject), this.getView());
            // A key that is present in the field but missing from the cached result items also
            // ends with a tip.
            if (Objects.isNull(resultItem)) {
                this.getView().showTipNotification(ResManager.loadKDString("结果参数详情查询失败", "FormulaResultItemEdit_1", "hrmp-hbp-formplugin", new Object[0]));
                return;
            }
            BeforeF7ViewDetailEvent beforeF7ViewDetailEvent = new BeforeF7ViewDetailEvent(this, rowKey, pkObject);
            if (!beforeF7ViewDetailEvent.isCancel()) {
                BillShowParameter parameter;
                // Mobile list views need the mobile bill parameter; all other views use
                // BaseShowParameter.
                if (this.getView() instanceof IMobileListView) {
                    parameter = new MobileBillShowParameter();
                } else {
                    parameter = new BaseShowParameter();
                }

                this.setParamUseOrgId(parameter, (BasedataProp)this.getProperty());
                String baseEntityId = this.getBaseEntityId();
                Object source = beforeF7ViewDetailEvent.getSource();
                // The event source is this control. When it is an OrgEdit whose org function
                // equals "01", the form opened is bos_adminorg instead of the field's base entity.
                if (source instanceof OrgEdit) {
                    OrgProp prop = (OrgProp)((OrgEdit)source).getProperty();
                    if ("01".equals(prop.getOrgFunc())) {
                        baseEntityId = "bos_adminorg";
                    }
                }

                FormConfig formConfig = FormMetadataCache.getFormConfig(baseEntityId);
                LocaleString caption = formConfig.getCaption();
                parameter.setCaption(caption.toString());
                parameter.setParentFormId(this.view.getFormShowParameter().getParentFormId());
                parameter.setStatus(OperationStatus.VIEW);
                parameter.getOpenStyle().setShowType(formConfig.getViewShowType());
                // Views that are not modal open in the tab target "tabap"; modal views need no
                // target.
                if (formConfig.getViewShowType() != ShowType.Modal) {
                    parameter.getOpenStyle().setTargetKey("tabap");
                }

                // A configured layout id takes priority over the base entity id as the form to
                // open.
                parameter.setFormId(HRStringUtils.isNotEmpty(getLayoutId()) ? this.getLayoutId() : baseEntityId);

                parameter.setBillStatus(BillOperationStatus.VIEW);

                // The cached ResultItem found above is passed along under the custom parameter key
                // "resultItem".
                parameter.setCustomParam("resultItem",resultItem);

                this.getView().showForm(parameter);
            }
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private Map<String, Object> getLookUpData(List<Object> args, BasedataEntityType dt) {
        // args index 1 holds the search text; index 3, read in getFuzzySearchList, holds the
        // number of rows to skip.
        String searchKey = (String)args.get(1);
        FuzzySearch setting = loadLookUpSetting(dt);
        int top;
        // Display style 0 uses the configured page size; any other style fetches a fixed 50 rows.
        if (this.getDisplayStyle() == 0) {
            top = setting.getPageSize();
        } else {
            top = 50;
        }
        List<String> showFields = ((List) setting.getComboListFields().stream().map(ShowColumn::getId).collect(Collectors.toList()));
        List<List<String>> allData = getFuzzySearchList(args, searchKey, setting, top, showFields);
        List<Object> queryData = new ArrayList<>(allData.size());
        boolean hasNext = false;
        if (!allData.isEmpty()) {
            // The list is already limited to top rows, so a full page is taken to mean more rows
            // may follow. With top 50, 50 rows set next to true, while 49 rows leave it false.
            if (allData.size() >= top) {
                hasNext = true;
            }
            queryData.addAll(allData);
        }

        // Listeners may replace the rows, but hasNext has already been decided from the rows
        // before any listener ran.
        if (this.fuzzySearchListeners != null) {
            BasedataFuzzySearchEvent evt = new BasedataFuzzySearchEvent(this, queryData);
            for (BasedataFuzzySearchListener fuzzySearchListener : fuzzySearchListeners) {
                fuzzySearchListener.handleData(evt);
            }
            queryData = evt.getQueryData();
        }
        Map<String, Integer> fieldsIndexMap = new HashMap<>(16);
        this.getFieldIndexMap(dt, showFields, fieldsIndexMap);
        int index = 0;
        List<ShowColumn> showColumns = new ArrayList<>(10);
        // Columns found in the index map are placed at their mapped index, with a blank ShowColumn
        // padding the gap. For example, with c0 at index 0 the list is [c0] and index becomes 1.
        // For c1 at index 1 it goes in at position 1, giving [c0, c1]; for c1 at index 2 a blank
        // is added first, giving [c0, blank, c1]. Columns not in the map are appended at the end.
        for (ShowColumn showColumn : setting.getComboListFields()) {
            if (fieldsIndexMap.containsKey(showColumn.getId())) {
                Integer i = (Integer)fieldsIndexMap.get(showColumn.getId());
                if (i == index) {
                    showColumns.add(fieldsIndexMap.get(showColumn.getId()), showColumn);
                    ++index;
                } else {
                    while (index < i) {
                        showColumns.add(new ShowColumn());
                        ++index;
                    }
                    if (i == index) {
                        showColumns.add(fieldsIndexMap.get(showColumn.getId()), showColumn);
                        ++index;
                    }
                }
            } else {
                showColumns.add(showColumn);
            }
        }

        // The client reads the columns, the rows, the more-rows flag, the control key, the page
        // size and the original args from this map.
        Map<String, Object> data = new HashMap<>(16);
        data.put("columns", showColumns);
        data.put("data", queryData);
        data.put("next", hasNext);
        data.put("k", this.key);
        data.put("size", setting.getPageSize());
        data.put("args", args);
        return data;
    }

    @ExcludeFromJacocoGeneratedReport
    private List<List<String>> getFuzzySearchList(List<Object> args, String searchKey, FuzzySearch setting, int top, List<String> showFields) {
        // The property key "resultitem" is fixed here. A form without it gets an empty list
        // instead of an error.
        BasedataProp property = (BasedataProp)view.getModel().getProperty("resultitem");
        if(Objects.isNull(property)){
            return new ArrayList<>(10);
        }
        DynamicObjectType complexType = (DynamicObjectType)property.getComplexType();
        // Each cached ResultItem is turned into a DynamicObject of the property's complex type, so
        // the configured search and show fields can be read by name.
        List<ResultItem> resultItems = FormulaCacheUtils.getListCustValueFromFormulaPageCache(view, "formula_result_item_list_cache_key", ResultItem.class);
        return resultItems.stream().map(item->ResultItem.getDyByResultItem(item,complexType))
                .filter(item -> {
                    // An empty search text keeps every item. Otherwise an item is kept when any
                    // search field contains the trimmed text, ignoring case.
                    if(StringUtils.isEmpty(searchKey)){
                        return true;
                    }
                    for (String field : setting.getSearchFields()) {
                        String fieldValue = item.getString(field);
                        if (HRStringUtils.isNotEmpty(fieldValue) && fieldValue.toLowerCase().contains(searchKey.toLowerCase().trim())) {
                            return true;
                        }
                    }
                    return false;
                }).sorted(Comparator.comparing(dy->dy.getString("number"))).map(dy -> {
                    List<String> fieldList = new ArrayList<>(showFields.size());
                    for (String showField : showFields) {
                        fieldList.add(dy.getString(showField));
                    }
                    return fieldList;
                }).skip((Integer) args.get(3))
                .limit(top).collect(Collectors.toList());

    }

    @ExcludeFromJacocoGeneratedReport
    private void checkNullException() {
        if (kd.bos.dataentity.utils.StringUtils.isBlank(this.getBaseEntityId())) {
            String name = this.getItemTypeName();
            throw new KDBizException(name);
        } else if (FormMetadataCache.getListFormConfig(this.getBaseEntityId()) == null) {
            throw new KDBizException(ResManager.loadKDString("当前基础资料尚未设计F7列表。", "FormulaResultItemEdit_0", "hrmp-hbp-formplugin", new Object[0]));
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void invokeLookUpList(Map<String, Object> data) {
        // For a field inside an entry, the current entry row is sent and the method is called on
        // the entry control. A header field always sends row 0 and calls the method on its own
        // key.
        if (this.getProperty().getParent() instanceof EntryType) {
            int rowIndex = this.getCurrentRowIndex();
            data.put("r", rowIndex);
            this.clientViewProxy.invokeControlMethod(this.getEntryKey(), "setLookUpListValue", new Object[]{data});
        } else {
            data.put("r", 0);
            this.clientViewProxy.invokeControlMethod(this.key, "setLookUpListValue", new Object[]{data});
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private int getCurrentRowIndex() {
        // The result is -1 when the property is not part of an entry.
        int rowIndex = -1;
        if (this.isEntryProperty(this.getProperty())) {
            rowIndex = this.getModel().getEntryCurrentRowIndex(this.getProperty().getParent().getName());
        }
        return rowIndex;
    }
}
