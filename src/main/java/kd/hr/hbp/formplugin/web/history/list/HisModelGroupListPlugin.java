/*
 * On each tree refresh of a grouped list, limits the group tree to current-version rows when the
 * grouping points to a suitable time-sliced entity. It reads the list entity from the billlistap
 * control and follows its group field to the group entity. It then asks HisModelCommonService for
 * that entity's history configuration. Only the NO_INTERRUPTION_NO_OVERLAP and
 * ONLY_ONE_EFFECT_VERSION model types keep the filter.
 */
package kd.hr.hbp.formplugin.web.history.list;

import java.util.Objects;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.GroupProp;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.TemplateGroupBaseDataPlugin;
import kd.bos.list.BillList;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.history.HisModelCommonService;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.common.constants.history.HisModelTypeEnum;
import kd.hr.hbp.common.model.history.HisModelEntityConfig;
import kd.sdk.annotation.SdkInternal;

/**
 * 时间切片分组实体的左树右表列表插件
 */
@SdkInternal
public final class HisModelGroupListPlugin extends TemplateGroupBaseDataPlugin implements HisModelConstants {
    private static final String AP_LIST = "billlistap";
    private static final String GROUP = "group";

    public void beforeItemClick(BeforeItemClickEvent evt) {
        if (!Objects.isNull(getTreeListView()) && !Objects.isNull(getTreeModel())) {
            return;
        }
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    @Override
    public void refreshNode(RefreshNodeEvent event) {
        super.refreshNode(event);
        // The entity name comes from the list control's model, so it matches the entity the list
        // is showing.
        String entityNum = ((BillList)this.getView().getControl("billlistap")).getListModel().getDataEntityType().getName();
        // If the list entity has no group field, this check is skipped and the current-version
        // filter below is still added.
        if (EntityMetadataCache.getDataEntityType(entityNum).getAllFields().containsKey(GROUP)) {
            String groupEntityNum = ((GroupProp) EntityMetadataCache.getDataEntityType(entityNum).getAllFields().get(GROUP)).getEntityType().getName();
            HisModelEntityConfig hisModelEntityConfig = HisModelCommonService.getInstance().getHisModelEntityConfig(groupEntityNum);
            // 分组实体不是时间切片实体时，不过滤当前版本
            if (hisModelEntityConfig == null ||
                (hisModelEntityConfig.getModelType() != HisModelTypeEnum.NO_INTERRUPTION_NO_OVERLAP && hisModelEntityConfig.getModelType() != HisModelTypeEnum.ONLY_ONE_EFFECT_VERSION)) {
                // Leaves the tree unfiltered when the group entity has no history configuration or
                // has another model type.
                return;
            }
        }
        // Reached for the two allowed model types or when there is no group field. The filter is
        // appended to the tree filter after super.refreshNode has run.
        TreeListModel treeListModel = (TreeListModel)event.getSource();
        treeListModel.getTreeFilter().add(new QFilter("iscurrentversion", "=", Boolean.TRUE));
    }
}
