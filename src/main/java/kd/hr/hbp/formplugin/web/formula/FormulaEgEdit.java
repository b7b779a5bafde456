/*
 * For a new record, sets the "app" field from the "current_treenode_id" parameter that
 * FormulaEgList passes from the focused leaf node.
 */
package kd.hr.hbp.formplugin.web.formula;

import java.util.EventObject;

import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

import org.apache.commons.lang3.StringUtils;

public final class FormulaEgEdit extends HRDataBaseEdit {

    @Override
    public void afterBindData(EventObject e) {
        // 获取应用编码传递参数
        String currentTreeNodeId =
                (String) getView().getFormShowParameter().getCustomParam("current_treenode_id");
        // A record loaded from the database keeps its stored app.
        if (StringUtils.isNotBlank(currentTreeNodeId)
                && !this.getModel().getDataEntity().getDataEntityState().getFromDatabase()) {
            this.getModel().setValue("app", currentTreeNodeId);
        }
    }
}
