/*
 * Gives the standard function entity list its row meta: the column aliases used to read the cloud,
 * application and entity values from each cached row.
 */
package kd.hr.hbp.formplugin.web.funcentity;

import kd.hr.hbp.business.service.funcentity.model.FunctionEntityRowMeta;

/**
 * 标准版本的功能实体列表
 */
public final class FunctionBizEntityList extends AbsFunctionBizEntityList {

    /**
     * A new instance is built on every call, so callers never share or change one row meta.
     */
    @Override
    protected FunctionEntityRowMeta getRowMeta() {
        FunctionEntityRowMeta rowMeta = new FunctionEntityRowMeta();
        rowMeta.setCloudIdAlias("cloud_id");
        rowMeta.setCloudNameAlias("cloud_name");
        rowMeta.setCloudIndexAlias("cloud_index");
        rowMeta.setAppIdAlias("app_id");
        rowMeta.setAppNameAlias("app_name");
        rowMeta.setAppIndustryNameAlias("app_industry_name");
        rowMeta.setEntityIdAlias("entity_id");
        rowMeta.setEntityNumberAlias("entity_number");
        rowMeta.setEntityNameAlias("entity_name");
        return rowMeta;
    }

}
