/*
 * Handles a filter-panel search on a non-F7 list, rewriting the selected ids of fields flagged as
 * history-version fields in the cached "searchTypeBo". Selected version ids whose boid record
 * lists them as sourcevid are replaced by that boid. It also caches whether the scheme filter
 * panel fired, and each field's raw selected ids. Nothing is changed until
 * HisFilterPanelInitProcessor has stored the JSON.
 */
package kd.hr.hbp.formplugin.web.history.list.processor.filterpanel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.common.model.history.HisEntityF7SearchTypeBo;
import kd.hr.hbp.common.model.history.HisFieldF7SearchTypeBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.history.list.processor.HisModelListProcessor;
import kd.sdk.annotation.SdkInternal;

/**
 * 描述：历史页面搜索
 */
@SdkInternal
public class HisFilterPanelSearchClickProcessor extends HisModelListProcessor implements HisModelConstants {

    public HisFilterPanelSearchClickProcessor(AbstractFormPlugin plugin) {
        super(plugin);
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        if (this.isF7()) {
            return;
        }
        String refEntityId = null;
        ArrayList<Object> valueList = new ArrayList<Object>();
        // Cached as the string "true" or "false", and written before any early return, so it
        // reflects every search.
        String isSchemeFilter = "false";
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getFilterValues();
        // 判断是否为方案过滤面板
        if (filterValues.containsKey("schemefilter")) {
            isSchemeFilter = "true";
        }
        getView().getPageCache().put("isSchemeFilter",isSchemeFilter);

        String key = getView().getPageCache().get("searchTypeBo");
        if (HRStringUtils.isEmpty(key)) {
            // 未初始化搜索类型则不处理
            return;
        }

        HisEntityF7SearchTypeBo hisEntityF7SearchTypeBo =
                (HisEntityF7SearchTypeBo)SerializationUtils.fromJsonString(key, HisEntityF7SearchTypeBo.class);
        if (hisEntityF7SearchTypeBo == null) {
            return;
        }
        List<HisFieldF7SearchTypeBo> boList = hisEntityF7SearchTypeBo.getHisFieldF7SearchTypeBoList();
        if (boList == null || boList.isEmpty()) {
            return;
        }

        // 取出匹配字段
        List<String> hisVersionFieldList = boList.stream().filter(HisFieldF7SearchTypeBo::isHisVersionField)
                .map(HisFieldF7SearchTypeBo::getFullFieldName).distinct().collect(Collectors.toList());
        // 非基础项字段 or 非史模型字段 直接跳过
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        if (currentCommonFilter == null) {
            return;
        }
        List<Object> fieldNames = currentCommonFilter.get("FieldName");
        if (fieldNames == null || fieldNames.isEmpty()) {
            return;
        }
        // Only the first field name is handled.
        String fieldName = (String)fieldNames.get(0);
        // 如果包含.则去掉最后一段属性名 例如 字段.名称 取 字段
        if (fieldName.contains(".")) {
            // Example: "dept.name" becomes "dept" and "e.dept.name" becomes "e.dept", the same
            // shape as the full names stored by the init processor.
            fieldName = fieldName.substring(0,fieldName.lastIndexOf("."));
        }

        if (!hisVersionFieldList.contains(fieldName)) {
            return;
        }
        // 提取面板字段中的值
        List<Object> values = currentCommonFilter.get("Value");
        if (values != null && !values.isEmpty()) {
            // Each non-empty value must be a numeric string; Long.valueOf throws otherwise.
            for (Object value : values) {
                if (HRStringUtils.isNotEmpty((String)value)) {
                    valueList.add(Long.valueOf((String)value));
                }
            }
        }

        // 清理缓存
        this.getView().getPageCache().remove(fieldName + "_selectedIds");
        // 如果用户主动选择了清空框内容
        if (valueList.isEmpty()) {
            // The previous selection key was removed just before, so clearing the box leaves no
            // stored ids for the field.
            return;
        }
        // 暂存选择的数据
        this.getView().getPageCache().put(fieldName + "_selectedIds", SerializationUtils.toJsonString(valueList));

        // 根据缓存判断是何种样式的搜索控件
        String filterStyleCacheKey = isSchemeFilter.equals("false")? fieldName + "_fromFilterGridView": fieldName + "_fromSchemeFilterView";
        // The grid panel and the scheme panel use separate cache keys; a value of "true" marks F7
        // style.
        String filterStyle = this.getView().getPageCache().get(filterStyleCacheKey);
        if (HRStringUtils.isEmpty(filterStyle)) {
            // 为空可能是第一次从面板搜索走进拦截器，从元数据解析选择数据类型
            if (HRStringUtils.equals(isSchemeFilter,"false")) {
                // With no cached style, the grid panel resolves it from metadata, while the scheme
                // panel leaves the values untouched.
                filterStyle = getFilterStyleFromMetaData(fieldName,this.getView().getPageCache());
            } else if(HRStringUtils.equals(isSchemeFilter,"true")) {
                // 如果是方案搜索-直接返回
                return;
            }
        }
        // 如果是F7样式直接返回,只处理非F7样式
        if (HRStringUtils.equals(filterStyle,"true")) {
            return;
        }
        // 找到关联的实体编码-关联的实体必须是基础资料 才可以进行校正
        for (HisFieldF7SearchTypeBo bo : boList) {
            // The referenced entity comes from the first record whose full name matches.
            if (HRStringUtils.equals(bo.getFullFieldName(), fieldName)) {
                refEntityId = bo.getRefEntity();
                break;
            }
        }
        if (HRStringUtils.isEmpty(refEntityId)) {
            // 未匹配到关联实体不处理
            return;
        }
        // 查询所选id对应的boid
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(refEntityId);
        QFilter qFilter = new QFilter("id", "in", valueList);
        // First query: the boid of each selected row.
        DynamicObject[] dys = serviceHelper.queryOriginalArray("boid", qFilter.toArray());
        if (dys == null || dys.length == 0) {
            return;
        }
        List<Object> boidList = Arrays.stream(dys).map(dy -> dy.get("boid")).collect(Collectors.toList());
        // 反查所有sourceVid
        QFilter boidFilter = new QFilter("id", "in", boidList);
        // Second query loads the rows whose id is one of those boids, with their sourcevid.
        DynamicObject[] boidDys = serviceHelper.queryOriginalArray("boid , sourcevid", boidFilter.toArray());
        // 保留sourcevid在所选值中的记录
        List<DynamicObject> finalBoidDys =
            Arrays.stream(boidDys).filter(dy -> valueList.contains(dy.get("sourcevid"))).collect(Collectors.toList());
        // 筛选反查出的应该保留的Id
        boidList = finalBoidDys.stream().map(dy -> dy.get("boid")).collect(Collectors.toList());
        // 需要剔除的id
        List<Object> sourceVids = finalBoidDys.stream().map(dy -> dy.get("sourcevid")).collect(Collectors.toList());
        // 合并
        valueList.addAll(boidList);
        // 剔除sourceVid
        valueList.removeAll(sourceVids);
        // Example: selected [101], row 101 has boid 100, and row 100 has sourcevid 101, so [101]
        // plus [100] minus [101] gives ["100"]; if row 100's sourcevid were 55, 101 would stay.
        // Values are turned into strings and de-duplicated, and writing the list back into the
        // args map replaces the filter's values.
        List<Object> newValueList = valueList.stream().map(String::valueOf).collect(Collectors.toList());
        // 去重
        newValueList = newValueList.stream().distinct().collect(Collectors.toList());
        // 设置返回值
        currentCommonFilter.put("Value", newValueList);
    }
}
