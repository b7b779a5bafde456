/*
 * Adjusts the F7 dialog opened from a history list's filter panel when the field refers to a
 * history-version entity. It picks a filter style, either "boDataFilter" for current versions or
 * "versionFilter" for historical versions, and caches that style per field in the page cache. Grid
 * filter requests (refPropKey "id") add iscurrentversion and datastatus QFilters and may rewrite
 * the preselected ids. Scheme filter requests only derive the style from the first selected record
 * and cache it. Both paths pass fieldName and refEntityId to the F7, and the whole handling
 * depends on a "searchTypeBo" JSON entry in the page cache.
 */
package kd.hr.hbp.formplugin.web.history.list.processor.filterpanel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.model.history.HisEntityF7SearchTypeBo;
import kd.hr.hbp.common.model.history.HisFieldF7SearchTypeBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.history.list.processor.HisModelListProcessor;
import kd.sdk.annotation.SdkInternal;

/**
 * @description 筛选面板F7选择控件初始化处理类
 */
@SdkInternal
public class HisFilterPanelF7SelectProcessor extends HisModelListProcessor implements HisModelConstants {

    public HisFilterPanelF7SelectProcessor(AbstractFormPlugin plugIn) {
        super(plugIn);
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent evt) {
        Map<String,Object> customParams = evt.getCustomParams();
        String refPropKey = evt.getRefPropKey();
        String fullFieldName = evt.getFieldName();
        // Drops the last dotted segment, e.g. "entity.dept.id" becomes "entity.dept"; the event
        // field name must contain a dot, or substring throws.
        String fieldName = fullFieldName.substring(0, fullFieldName.lastIndexOf("."));
        String refEntityId = evt.getRefEntityId();
        Object[] selectedIds = evt.getSelectedIds();

        //判断是否为历史版本字段
        boolean isHisVersionField = this.isHisVersionField(fieldName, customParams, getView().getPageCache());
        // Fields that are not version fields keep the platform's default F7 behaviour.
        if (!isHisVersionField) {
            return;
        }
        if (HRStringUtils.equals(refPropKey, "id")) {
            evt.getCustomParams().put("fromFilterGridView", "true");
            // A style cached from an earlier open of this field takes priority over the metadata
            // default.
            String filterStyleInCache = getView().getPageCache().get(fieldName + "_fromFilterGridView");
            String filterStyle;
            if (HRStringUtils.isNotEmpty(filterStyleInCache)) {
                filterStyle = filterStyleInCache;
            } else {
                // 缓存中获取不到，则从元数据中获取
                filterStyle = getFilterStyleFromMetaData(fieldName, getView().getPageCache());
            }
            List<QFilter> customQFilters = evt.getCustomQFilters();
            this.setFilterByStyle(filterStyle, customQFilters);
            // Preselected ids are translated only in versionFilter mode and only when some exist.
            if (selectedIds != null && selectedIds.length > 0 && HRStringUtils.equals(filterStyle, "versionFilter")) {
                Object[] newSelectedIds = this.transVersionId(selectedIds, refEntityId, getView().getPageCache(), fieldName);
                evt.setSelectedIds(newSelectedIds);
            }
            // The style is written back, so the next open of this field reuses it.
            getView().getPageCache().put(fieldName + "_fromFilterGridView", filterStyle);
        } else {
            customParams.put("fromSchemeFilterView", "true");
            String filterStyle;
            if (selectedIds == null || selectedIds.length <= 0) {
                // With no preselection, the metadata default decides the style.
                filterStyle = getFilterStyleFromMetaData(fieldName, getView().getPageCache());
            } else {
                // 查出选择的版本
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(refEntityId);
                QFilter qFilter;
                // Only the first selected id decides the style; it must be a Long or a numeric
                // String, or the cast or parse throws.
                Object id = selectedIds[0];
                if (id instanceof Long) {
                    qFilter = new QFilter("id", "=", id);
                } else {
                    qFilter = new QFilter("id", "=", Long.parseLong((String) id));
                }
                DynamicObject dy = serviceHelper.queryOriginalOne("iscurrentversion", qFilter.toArray());
                if (dy == null) {
                    // 取元数据中的过滤样式
                    filterStyle = getFilterStyleFromMetaData(fieldName, getView().getPageCache());
                } else {
                    boolean isCurrentVersion = dy.getBoolean("iscurrentversion");
                    // Example: if the first selected record has iscurrentversion true, the style
                    // is "boDataFilter", and if false it is "versionFilter"; if no record is
                    // found, the metadata default applies.
                    filterStyle = isCurrentVersion ? "boDataFilter" : "versionFilter";
                }
            }
            // The scheme path caches under its own suffix, separate from the grid path's key, and
            // adds no QFilters.
            getView().getPageCache().put(fieldName + "_fromSchemeFilterView", filterStyle);
        }
        // Both keys are set on both paths, after the version-field check has passed.
        customParams.put("fieldName", fieldName);
        customParams.put("refEntityId", refEntityId);
    }

    /**
     * 判断历史模型下的字段是否为历史版本字段
     *
     * @param fieldName 字段名称（需要带上实体编号）
     */
    private boolean isHisVersionField(String fieldName, Map<String,Object> customParams, IPageCache pageCache) {
        // 是否是历史版本字段
        String key = pageCache.get("searchTypeBo");
        // A missing or empty cache entry means no field qualifies.
        if (HRStringUtils.isEmpty(key)) {
            return false;
        }
        HisEntityF7SearchTypeBo hisEntityF7SearchTypeBo = (HisEntityF7SearchTypeBo) SerializationUtils.fromJsonString(key, HisEntityF7SearchTypeBo.class);
        if (hisEntityF7SearchTypeBo == null) {
            return false;
        }
        List<HisFieldF7SearchTypeBo> boList = hisEntityF7SearchTypeBo.getHisFieldF7SearchTypeBoList();
        if (boList == null || boList.isEmpty()) {
            return false;
        }
        for (HisFieldF7SearchTypeBo fieldF7SearchTypeBo : boList) {
            if (fieldF7SearchTypeBo.isEntryField()) {
                // For entry fields the entry-number prefix is removed so a plain name can match,
                // e.g. "myentry.dept" with entry "myentry" becomes "dept"; replace removes every
                // occurrence.
                String entryFieldName = fieldF7SearchTypeBo.getFullFieldName().replace(fieldF7SearchTypeBo.getEntryNumber() + ".", "");
                if (HRStringUtils.equals(entryFieldName, fieldName) && fieldF7SearchTypeBo.isHisVersionField()) {
                    // The "isHisVersionField"="1" param marks the F7 as a version-field lookup.
                    customParams.put("isHisVersionField", "1");
                    return true;
                }
            }
            // Entry fields are also tested against their unstripped full name here.
            if (HRStringUtils.equals(fieldF7SearchTypeBo.getFullFieldName(), fieldName) && fieldF7SearchTypeBo.isHisVersionField()) {
                customParams.put("isHisVersionField", "1");
                return true;
            }
        }
        return false;
    }

    /**
     * 针对于历史字段的过滤处理
     *
     * @param filterStyle  过滤样式
     * @param customQFilters 额外过滤条件
     */
    private void setFilterByStyle(String filterStyle, List<QFilter> customQFilters) {
        // "boDataFilter" shows only current versions; any other style, including null, shows
        // non-current versions that are effective or to-be-effective.
        if (HRStringUtils.equals(filterStyle, "boDataFilter")) {
            QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
            customQFilters.add(currentVersionFilter);
        } else {
            QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", Boolean.FALSE);
            customQFilters.add(currentVersionFilter);
            QFilter dataStatusFilter = new QFilter("datastatus", "in", Stream.of(HisModelDataStatusEnum.EFFECTING.getStatus(), HisModelDataStatusEnum.TO_BE_EFFECT.getStatus()).collect(Collectors.toSet()));
            customQFilters.add(dataStatusFilter);
        }
    }

    /**
     * 以前端初始化缓存id为准，替换前端id为缺省版本
     *
     * @param selectedIds 前端初始化缓存id
     * @param refEntityId 参照实体名称
     * @param pageCache   页面缓存
     * @param fieldName   字段名称
     * @return realIds
     */
    private Object[] transVersionId(Object[] selectedIds, String refEntityId, IPageCache pageCache, String fieldName) {
        // Ids come from the "<field>_selectedIds" cache entry, not from the event; the event's ids
        // are returned unchanged when that entry is empty or the query finds nothing.
        String selectedIdsStr = pageCache.get(fieldName + "_selectedIds");
        if (HRStringUtils.isEmpty(selectedIdsStr)) {
            return selectedIds;
        }
        List<Object> selectedIdList = (List<Object>) SerializationUtils.fromJsonString(selectedIdsStr, List.class);
        ArrayList<Object> newSelectedList = new ArrayList<>(selectedIdList.size());
        // 查出选择的版本
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(refEntityId);
        QFilter qFilter = new QFilter("id", "in", selectedIdList);
        DynamicObject[] dys = serviceHelper.queryOriginalArray("id,sourcevid,iscurrentversion", qFilter.toArray());
        if (dys == null || dys.length == 0) {
            return selectedIds;
        }
        for (DynamicObject dy : dys) {
            // Current versions are replaced by their sourcevid and others keep their id; e.g.
            // cached [10, 11], where 10 is current with sourcevid 7, yields [7, 11] in query
            // order, and ids not found are dropped.
            if (dy.getBoolean("iscurrentversion")) {
                newSelectedList.add(dy.get("sourcevid"));
            } else {
                newSelectedList.add(dy.get("id"));
            }
        }
        return newSelectedList.toArray();
    }
}
