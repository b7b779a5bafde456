/*
 * Reorders the combo items of common base-data filter columns on a history list's filter panel so
 * that effective records come before to-be-effective ones. A column is only touched when the list
 * is not an F7 and the referenced entity's model type is NO_INTERRUPTION_NO_OVERLAP. For each such
 * column it collects the item values and queries id, name and datastatus for them. The items are
 * replaced with a rebuilt list only when at least one to-be-effective record exists; otherwise the
 * original items stay.
 */
package kd.hr.hbp.formplugin.web.history.list.processor.filterpanel;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.application.impl.common.HRLongValueParseService;
import kd.hr.hbp.business.service.history.HisModelCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.EntityInheritTypeEnum;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.history.list.processor.HisModelListProcessor;
import kd.sdk.annotation.SdkInternal;

/**
 * @description 筛选面板初始化下拉框处理
 */
@SdkInternal
public class HisFilterPanelContainerInitProcessor extends HisModelListProcessor implements HisModelConstants {

    public HisFilterPanelContainerInitProcessor(AbstractFormPlugin plugIn) {
        super(plugIn);
    }

    /**
     * 筛选面板初始化下拉框处理
     *
     */
    public void filterContainerInit(FilterContainerInitArgs args) {
        // F7 selection lists keep the platform's items untouched.
        if (isF7()) {
            return;
        }
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn column : commonFilterColumns) {
            if (!(column instanceof CommonBaseDataFilterColumn)) {
                continue;
            }
            String entityNumber = column.getFilterField().getRefEntityId();
            EntityInheritTypeEnum entityInheritTypeEnum = HisModelCommonService.getInstance().queryEntityModelType(entityNumber);
            // Entities of any other inheritance type keep their items.
            if (entityInheritTypeEnum != EntityInheritTypeEnum.NO_INTERRUPTION_NO_OVERLAP) {
                continue;
            }
            // Values go into a set, so duplicates collapse and the original item order is not
            // kept.
            Set<Object> ids = ((CommonBaseDataFilterColumn) column).getComboItems().stream().<Object>map(ComboItem::getValue).collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(ids)) {
                continue;
            }
            List<ComboItem> comboItems = sortComboItems(entityNumber, ids);
            // A null result means no usable ids or no to-be-effective record, and the existing
            // items stay.
            if (comboItems != null) {
                ((CommonBaseDataFilterColumn) column).setComboItems(comboItems);
            }
        }
    }

    /**
     * 重新排序下拉框值
     *
     * @param entity 实体模型
     * @param ids    下拉框值
     * @return List<ComboItem>
     */
    private List<ComboItem> sortComboItems(String entity, Set<Object> ids) {
        Set<Long> idSet = Sets.newHashSetWithExpectedSize(16);
        for (Object objId : ids) {
            if (objId == null) {
                continue;
            }
            // Each non-null value is converted with parseLong, so the id filter queries Long
            // values.
            Long id = HRLongValueParseService.getInstance().parseLong(objId);
            idSet.add(id);
        }
        if (CollectionUtils.isEmpty(idSet)) {
            return null;
        }
        //查询下拉框对应数据的名称和状态
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        QFilter qFilter = new QFilter("id", "in", idSet);
        // A single query fetches name and status for all ids.
        DynamicObject[] dys = helper.queryOriginalArray("id,name,datastatus", qFilter.toArray());
        //如果待生效有数据
        List<DynamicObject> toBeEffectList = Arrays.stream(dys).filter(dy1 -> HRStringUtils.equals(dy1.getString("datastatus"), HisModelDataStatusEnum.TO_BE_EFFECT.getStatus())).collect(Collectors.toList());
        if (toBeEffectList.isEmpty()) {
            // Nothing is to-be-effective, so there is nothing to move.
            return null;
        }
        //生效数据在前，待生效数据排在其后
        List<DynamicObject> effectList = Arrays.stream(dys).filter(dy1 -> HRStringUtils.equals(dy1.getString("datastatus"), HisModelDataStatusEnum.EFFECTING.getStatus())).collect(Collectors.toList());
        // Example: A to-be-effective, B and C effective gives B, C, A. Order inside each group
        // follows the query result, and records with any other status are dropped from the rebuilt
        // list.
        effectList.addAll(toBeEffectList);
        //重新组装下拉框
        List<ComboItem> combos = Lists.newArrayListWithExpectedSize(16);
        for (DynamicObject dy : effectList) {
            ComboItem comboItem = new ComboItem();
            // The caption is built from the raw name string and the value is the id as a string.
            comboItem.setCaption(new LocaleString(dy.getString("name")));
            comboItem.setValue(dy.getString("id"));
            combos.add(comboItem);
        }
        return combos;
    }
}
