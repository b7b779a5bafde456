/*
 * Resolves the chain of parent forms of an entity from the form metadata. One query reads the
 * comma-separated inheritpath of the entity's own metadata record, then each id in it is looked up
 * to get that metadata's number, keeping the order of the path.
 */
package kd.hr.hbp.business.application.impl.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 实体公共服务
 *
 */
public final class HrEntityCommonService {

    private static final HrEntityCommonService INSTANCE = new HrEntityCommonService();

    private HrEntityCommonService() {
    }

    public static HrEntityCommonService getInstance() {
        return INSTANCE;
    }

    /**
     * 实体继承的父实体
     *
     * @param entityNumber 实体标识
     * @return 表单元数据（bos_formmeta）继承路径inheritpath中各元数据的标识，由远及近；没有元数据时为空列表
     */
    public List<String> getParentEntity(String entityNumber) {
        List<String> parents = new ArrayList<>();
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_formmeta");
        DynamicObject form = helper.queryOriginalOne("inheritpath", new QFilter("number", "=", entityNumber));
        String inheritPath = form == null ? null : form.getString("inheritpath");
        // No metadata row for the number, or an empty inherit path, gives an empty list rather
        // than null.
        if (HRStringUtils.isEmpty(inheritPath)) {
            return parents;
        }
        for (String id : inheritPath.split(",")) {
            // Each segment is trimmed and must be a numeric id, otherwise Long.valueOf throws
            // NumberFormatException; there is one query per id, and ids with no matching row are
            // skipped.
            DynamicObject parent = helper.queryOriginalOne("number", Long.valueOf(id.trim()));
            if (parent != null) {
                parents.add(parent.getString("number"));
            }
        }
        return parents;
    }
}
