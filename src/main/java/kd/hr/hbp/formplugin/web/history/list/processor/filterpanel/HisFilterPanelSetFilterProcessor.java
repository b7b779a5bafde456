/*
 * Rewrites filter-panel conditions on history-model lists before the query runs. On a non-F7 view,
 * setFilter reads the serialized HisEntityF7SearchTypeBo stored under page cache key
 * "searchTypeBo" and keeps only its history-version fields. Each ".id" condition on one of those
 * fields goes through transQFilter, which picks a filter style with getFilterStyle and then has
 * transToHisQFilter turn the condition into a version-id "in" condition or a ".boid in" condition.
 * The style and the selected ids come from page cache keys ("isSchemeFilter",
 * "<field>_fromFilterGridView", "<field>_fromSchemeFilterView", "<field>_selectedIds"), so other
 * code must fill them before this runs. Last, for entities of type NO_INTERRUPTION_NO_OVERLAP, the
 * inherited changeHisListBdQFilter2 is applied to the event's filters.
 */
package kd.hr.hbp.formplugin.web.history.list.processor.filterpanel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.history.HisModelCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.EntityInheritTypeEnum;
import kd.hr.hbp.common.constants.history.EnumHisF7SearchType;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.common.model.history.HisEntityF7SearchTypeBo;
import kd.hr.hbp.common.model.history.HisFieldF7SearchTypeBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.history.list.processor.HisModelListProcessor;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class HisFilterPanelSetFilterProcessor extends HisModelListProcessor implements HisModelConstants {

    public HisFilterPanelSetFilterProcessor(AbstractFormPlugin plugIn) {
        super(plugIn);
    }

    /**
     * The event's filter list is edited in place, so the entity-type step at the end works on the
     * rewritten conditions.
     */
    public void setFilter(SetFilterEvent event) {
        //如果是非F7界面
        if (!isF7()) {
            List<QFilter> qFilters = event.getQFilters();
            //查找缓存中以 searchTypeBo 为key的cache，并判断是否为空
            String key = getView().getPageCache().get("searchTypeBo");
            // The two early returns also skip the NO_INTERRUPTION_NO_OVERLAP step below, not just
            // the field rewrite.
            if (HRStringUtils.isEmpty(key)) {
                return;
            }
            //转化成searchTypeBo对象
            HisEntityF7SearchTypeBo entityF7SearchTypeBo = SerializationUtils.fromJsonString(key, HisEntityF7SearchTypeBo.class);
            if (entityF7SearchTypeBo == null) {
                return;
            }

            //根据searchTypeBo对象，判断筛选条件中的字段是否需要加.boid
            List<QFilter> transQFilters = transQFilters(qFilters, entityF7SearchTypeBo, getView().getPageCache());
            // A null result means no history-version fields, so the original list is kept.
            // Otherwise the whole list is replaced, and null entries are dropped.
            if (transQFilters != null && !transQFilters.isEmpty()) {
                qFilters.clear();
                qFilters.addAll(transQFilters);
            }
        }

        String entityNumber = getEntityNumber();
        if (!HRStringUtils.isEmpty(entityNumber)) {
            EntityInheritTypeEnum entityInheritTypeEnum = HisModelCommonService.getInstance().queryEntityModelType(entityNumber);
            if (entityInheritTypeEnum == EntityInheritTypeEnum.NO_INTERRUPTION_NO_OVERLAP) {
                changeHisListBdQFilter2(entityNumber, event.getQFilters());
            }
        }
    }

    /**
     * Returns null when the setup has no history-version fields, which tells the caller to keep
     * its filters. Otherwise it returns a new list in the same order, with each non-null condition
     * passed through transQFilter.
     */
    private List<QFilter> transQFilters(List<QFilter> originalQFilters, HisEntityF7SearchTypeBo entityF7SearchTypeBo, IPageCache pageCache) {
        List<HisFieldF7SearchTypeBo> searchTypeBoList = entityF7SearchTypeBo.getHisFieldF7SearchTypeBoList();
        if (searchTypeBoList == null || searchTypeBoList.isEmpty()) {
            return null;
        }

        List<HisFieldF7SearchTypeBo> hisFieldF7SearchTypeBos = searchTypeBoList.stream().filter(HisFieldF7SearchTypeBo::isHisVersionField).collect(Collectors.toList());
        if (hisFieldF7SearchTypeBos.isEmpty()) {
            return null;
        }

        List<QFilter> hisQFilters = new ArrayList<>(originalQFilters.size());
        for (QFilter filter : originalQFilters) {
            if (filter == null) {
                continue;
            }

            QFilter hisQFilter = transQFilter(filter, hisFieldF7SearchTypeBos, pageCache);
            if (hisQFilter != null) {
                hisQFilters.add(hisQFilter);
            }
        }
        return hisQFilters;
    }

    private QFilter transQFilter(QFilter filter, List<HisFieldF7SearchTypeBo> hisFieldF7SearchTypeBoList, IPageCache pageCache) {
        String property = filter.getProperty();
        // The last path segment, e.g. "org.id" gives "id". A property with no dot gives null.
        String propertySuffix = property.contains(".")? property.substring(property.lastIndexOf(".") + 1) : null;

        // Only conditions ending in ".id" go on. For example, "org.name", or a property with no
        // dot, is returned unchanged.
        if (HRStringUtils.isNotEmpty(property) && !HRStringUtils.equals(propertySuffix, "id")) {
            // 非id字段不处理
            return filter;
        }

        for (HisFieldF7SearchTypeBo searchTypeBo : hisFieldF7SearchTypeBoList) {

            String fieldSearchType = searchTypeBo.getSearchType();
            String refEntity = searchTypeBo.getRefEntity();
            String fullFieldName = searchTypeBo.getFullFieldName();

            // Drops the last segment, e.g. "org.id" becomes "org", and compares it
            // case-insensitively with the field name. The first matching field decides the result,
            // and a condition with no match is returned as it is.
            String propertyName = property.contains(".") ? property.substring(0, property.lastIndexOf(".")) : property;
            if (!HRStringUtils.equalsIgnoreCase(propertyName, fullFieldName)) {
                continue;
            }
            String filterStyle = getFilterStyle(fieldSearchType, pageCache, fullFieldName, filter, refEntity);
            /*
             *filterStyle:
             *  BY_BO: 按业务主体过滤 即boid
             *  BY_VERSION: 按版本过滤 即id，sourcevid
             */
            return transToHisQFilter(filterStyle, property, refEntity, filter, pageCache, fullFieldName);
        }
        return filter;
    }

    /**
     * Picks the style in this order: the per-field choice cached by the panel the filter came
     * from; for scheme filters, the version flag of the first selected record; the field's
     * configured search type; and BY_BO as the default.
     */
    private String getFilterStyle(String fieldSearchType, IPageCache pageCache, String fieldName, QFilter filter, String refEntity) {
        //查看过滤设置
        String filterStyle = null;
        String isSchemeFilter = pageCache.get("isSchemeFilter");
        if (HRStringUtils.isNotEmpty(isSchemeFilter)) {
            // "false" reads the filter-grid choice; any other non-empty value reads the
            // scheme-view choice.
            String filterStyleCacheKey = isSchemeFilter.equals("false") ? fieldName + "_fromFilterGridView" : fieldName + "_fromSchemeFilterView";
            filterStyle = pageCache.get(filterStyleCacheKey);
        }
        if (HRStringUtils.isNotEmpty(filterStyle)) {
            // A cached "boDataFilter" maps to BY_BO, and any other non-empty value maps to
            // BY_VERSION.
            return filterStyle.equals("boDataFilter") ? EnumHisF7SearchType.BY_BO.getType() : EnumHisF7SearchType.BY_VERSION.getType();

        } else if (HRStringUtils.equals(isSchemeFilter, "true")) {
            //进行方案筛选的过滤
            ArrayList<Long> value = (ArrayList<Long>) filter.getValue();
            // Only the first id is checked. For example, with value [1001, 1002], if 1001 is not
            // the current version the style is BY_VERSION. An empty value falls through to the
            // field's configured type.
            if (value != null && !value.isEmpty()) {
                HRBaseServiceHelper helper = new HRBaseServiceHelper(refEntity);
                QFilter qFilter = new QFilter("id", "=", value.get(0));
                DynamicObject dy = helper.queryOriginalOne("iscurrentversion", qFilter.toArray());
                if (dy != null) {
                    return dy.getBoolean("iscurrentversion") ? EnumHisF7SearchType.BY_BO.getType() : EnumHisF7SearchType.BY_VERSION.getType();
                }
            }
        }
        if (HRStringUtils.isNotEmpty(fieldSearchType)) {
            //使用字段配置的查询方式
            return fieldSearchType;
        }
        return EnumHisF7SearchType.BY_BO.getType();
    }


    private QFilter transToHisQFilter(String filterStyle, String property, String refEntity, QFilter filter, IPageCache pageCache, String fullFieldName) {
        String isSchemeFilter = pageCache.get("isSchemeFilter");
        // For scheme filters the condition's own value is used, not the cached selection: a
        // version style keeps the condition as it is, and any other style converts it to boid.
        if (HRStringUtils.isNotEmpty(isSchemeFilter) && HRStringUtils.equals(isSchemeFilter, "true")) {
            //按版本过滤时直接返回原条件，否则转换为boid条件
            if (filterStyle.equals(EnumHisF7SearchType.BY_VERSION.getType())) {
                return filter;
            } else {
                //进行方案筛选的过滤
                List<Long> value = (List<Long>) filter.getValue();
                return transToBoQfilter(value, property, refEntity, filter);
            }

        }

        //对于在联动字段过滤的过滤情况
        String idListStr = pageCache.get(fullFieldName + "_selectedIds");
        // Without cached selected ids for this field, the condition is left as it is.
        if (HRStringUtils.isEmpty(idListStr)) {
            return filter;
        }

        List<Long> idList = SerializationUtils.fromJsonString(idListStr, List.class);
        // transId may clear and refill idList itself, so idList can hold the translated ids
        // afterwards.
        List<Long> transIdList = transId(filterStyle, idList, refEntity);

        if (filterStyle.equals(EnumHisF7SearchType.BY_VERSION.getType())) {
            //取主表id
            filter.__setCP("in");
            filter.__setValue(transIdList);
            return filter;
        } else {
            // 转换为boid过滤，并保留原条件的嵌套条件
            return transToBoQfilter(idList, property, refEntity, filter);
        }
    }

    /**
     * Takes the last segment (e.g. "id") as the lookup field, finds the refEntity records whose
     * field is in the ids, and builds "<prefix>.boid in <their boids>". For example, "org.id" in
     * [5, 6], where both records have boid 3, becomes "org.boid in [3]". If no record is found,
     * the original condition is returned.
     */
    private QFilter transToBoQfilter(List<Long> transIdList, String property, String refEntity, QFilter filter) {
        //需将主表id转换成boId
        String selectProperty = property.substring(property.lastIndexOf(".") + 1);

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(refEntity);
        // 根据过滤条件获取业务主体
        QFilter selectPropertyFilter = new QFilter(selectProperty, "in", transIdList);
        DynamicObject[] dys = serviceHelper.queryOriginalArray("boid", selectPropertyFilter.toArray());
        if (dys == null || dys.length == 0) {
            return filter;
        }

        Set<Long> boidSet = Arrays.stream(dys).map(dy -> dy.getLong("boid")).collect(Collectors.toSet());
        // boid in
        QFilter boFilter = new QFilter(property.substring(0, property.lastIndexOf(".")) + ".boid", "in", boidSet);

        // 过滤条件获取
        List<QFilter.QFilterNest> filterNests = filter.getNests(true);
        for (QFilter.QFilterNest filterNest : filterNests) {
            if (filterNest.isAnd()) {
                boFilter.and(filterNest.getFilter());
            } else {
                boFilter.or(filterNest.getFilter());
            }
        }

        return boFilter;
    }

    /**
     * BY_BO returns the ids unchanged. Any other style looks up the ids: current-version records
     * contribute their sourcevid, older versions keep their own id, and the result is
     * de-duplicated. For example, ids [10, 20], where 10 is current with sourcevid 7 and 20 is
     * historical, give [7, 20].
     */
    private List<Long> transId(String searchType, List<Long> idList, String refEntity) {
        if (HRStringUtils.equals(searchType, EnumHisF7SearchType.BY_BO.getType())) {
            return idList;
        } else {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(refEntity);
            QFilter qFilter = new QFilter("id", "in", idList);
            DynamicObject[] dys = serviceHelper.queryOriginalArray("id , iscurrentversion , sourcevid", qFilter.toArray());
            // If no records are found, the input list is returned untouched. Otherwise the
            // caller's list is cleared and refilled below, so the caller also sees the change.
            if (dys == null || dys.length < 1) {
                return idList;
            }
            idList.clear();

            List<DynamicObject> currentDys = Arrays.stream(dys).filter(dy -> dy.getBoolean("iscurrentversion")).collect(Collectors.toList());
            if (!currentDys.isEmpty()) {
                List<Long> sourceVids = currentDys.stream().map(dy -> dy.getLong("sourcevid")).collect(Collectors.toList());
                idList.addAll(sourceVids);
            }

            List<DynamicObject> curVersionDys = Arrays.stream(dys).filter(dy -> !dy.getBoolean("iscurrentversion")).collect(Collectors.toList());
            if (!curVersionDys.isEmpty()) {
                List<Long> curVersionIds = curVersionDys.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
                idList.addAll(curVersionIds);
            }
            return idList.stream().distinct().collect(Collectors.toList());
        }
    }
}
