/*
 * Tree list of formula examples that passes the focused leaf node's id to an opening bill form as
 * "current_treenode_id"; FormulaEgEdit uses it to set a new record's app.
 */
package kd.hr.hbp.formplugin.web.formula;

import java.util.Map;

import kd.bos.list.ITreeListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.hr.hbp.formplugin.web.template.HRF7TreeListPlugin;

/**
 * 公式示例列表插件
 *
 */
public final class FormulaEgList extends HRF7TreeListPlugin {

    /**
     * Runs before the bill form is shown, so the parameter is already set when that form binds its
     * data.
     */
    public void beforeShowBill(BeforeShowBillFormEvent beforeShowBillFormEvent) {
        ITreeListView treeListView = this.getTreeListView();
        Map<String, Object> focusNode = treeListView.getTreeView().getTreeState().getFocusNode();
        // 焦点节点为空或者是父节点时不传递值
        if (focusNode != null && !(Boolean) (focusNode.get("isParent"))) {
            beforeShowBillFormEvent.getParameter().setCustomParam("current_treenode_id", focusNode.get("id"));
        }
    }

    @Override
    public String getBizAppId() {
        return "app";
    }
}
