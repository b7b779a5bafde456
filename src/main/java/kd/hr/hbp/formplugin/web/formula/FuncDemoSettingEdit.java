/*
 * Formula setting form for trying out function expressions. It supplies no tree node items or
 * result items, and instead fills a two-level function tree whose list is cached in the page
 * cache. Before save-type operations it evaluates the expression in originalexp with sample
 * parameters read from fixed fields, then shows the result or the error as a tip.
 */
package kd.hr.hbp.formplugin.web.formula;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.function.helper.HRFunctionHelper;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.ResultItem;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections4.CollectionUtils;

public class FuncDemoSettingEdit extends FormulaSettingEdit {
    private static final Log LOGGER = LogFactory.getLog(FuncDemoSettingEdit.class);
    private static final String FUNCTREE = "functree";

    @Override
    protected Optional<List<TreeNodeItem>> getTreeNodeItemList() {
        return Optional.empty();
    }

    @Override
    protected Optional<List<ResultItem>> getResultItemList() {
        return Optional.empty();
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        this.initFunctionTree();
    }

    @Override
    protected boolean checkAndParseExpBeforeSave() {
        boolean checkSuccess = false;

        try {
            Map<String, Object> params = new HashMap(16);
            params.put("UNIT_TEST1", this.getModel().getDataEntity().get("integerfield5"));
            params.put("UNIT_TEST2", this.getModel().getDataEntity().get("number"));
            params.put("UNIT_TEST3", this.getModel().getDataEntity().get("integerfield6"));
            params.put("UNIT_TEST5", this.getModel().getDataEntity().get("name"));
            Object result = HRFunctionHelper.executeFunction(this.getModel().getDataEntity().getString("originalexp"), params);
            this.getView().showTipNotification(String.format(ResManager.loadKDString("函数表达式执行结果为：%s。", "FormulaSettingEdit_8", "hrmp-hbp-formplugin", new Object[0]), result));
        } catch (Exception exception) {
            // On failure, the exception is logged and its message shown as a tip. When the
            // exception carries no message, a localized "formula configuration is incorrect" text
            // is shown instead.
            LOGGER.error("checkAndParseExpBeforeSave_error:", exception);
            String msg = exception.getMessage();
            if (msg == null) {
                msg = ResManager.loadKDString("公式配置不正确。", "FormulaSettingEdit_3", "hrmp-hbp-formplugin", new Object[0]);
            }

            this.getView().showTipNotification(msg);
            checkSuccess = false;
        }
        return checkSuccess;
    }

    /**
     * Function items are fetched for the form's business app only when the page cache holds no
     * list under its fixed key. A freshly fetched list is stored back in the cache for later
     * calls.
     */
    private void initFunctionTree() {
        TreeView treeView = (TreeView)this.getView().getControl("functree");
        HRPageCache pageCache = new HRPageCache(this.getView());
        List<FunctionItem> functionItems = (List)pageCache.get("hbp_function_item_cache_key", List.class);
        if (CollectionUtils.isEmpty(functionItems)) {
            String bizAppNumber = this.getView().getFormShowParameter().getFormConfig().getBizAppNumber();
            functionItems = (List)HRFunctionHelper.getFuncItemList(bizAppNumber).get();
            pageCache.put("hbp_function_item_cache_key", functionItems);
        } else {
            // cached entries come back as maps and are converted to function items again
            List<FunctionItem> functionItemList = Lists.newArrayListWithCapacity(functionItems.size());
            // Cached entries that are not maps are dropped from the rebuilt list.
            for (Object functionItem : functionItems) {
                if (functionItem instanceof Map) {
                    functionItemList.add((FunctionItem) JSONObject.parseObject(SerializationUtils.toJsonString(functionItem), FunctionItem.class));
                }
            }
            functionItems = functionItemList;
        }

        // Each group becomes an opened root node with its functions as leaf children. Groups that
        // have no children are left out of the tree entirely.
        List<TreeNode> nodes = Lists.newArrayListWithCapacity(10);
        TreeNode groupNode;
        for (FunctionItem groupFunc : functionItems) {
            groupNode = new TreeNode(null, groupFunc.getId(), groupFunc.getName(), true);
            groupNode.setIsOpened(true);
            if (!CollectionUtils.isEmpty(groupFunc.getChildren())) {
                TreeNode functionNode;
                for (FunctionItem function : groupFunc.getChildren()) {
                    functionNode = new TreeNode(groupFunc.getId(), function.getId(), function.getName(), false);
                    functionNode.setLeaf(true);
                    groupNode.addChild(functionNode);
                }

                nodes.add(groupNode);
            }
        }

        treeView.addNodes(nodes);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String operationKey = evt.getOperationKey();
        if (HRStringUtils.isNotEmpty(operationKey)) {
            switch (operationKey) {
                case "save":
                case "saveandnew":
                case "submit":
                case "confirmchange":
                    if (!this.checkAndParseExpBeforeSave()) {
                        evt.setCancel(true);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
