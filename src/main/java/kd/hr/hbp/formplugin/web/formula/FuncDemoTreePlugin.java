/*
 * Shows help for the formula functions in a tree and lets the user insert a function into a
 * formula editor. A single click on a tree node shows that function's description in an HTML
 * control. A double click sends the function's full name to a custom editor control. Both handlers
 * read the same list of function items from the page cache under one key, so that list must
 * already be cached before the tree is used. The search box gets an enter listener, but its
 * handler has an empty body.
 */
package kd.hr.hbp.formplugin.web.formula;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Html;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.function.helper.HRFunctionHelper;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.helper.FormulaViewServiceHelper;
import kd.hr.hbp.business.service.formula.utils.FormulaCacheUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public final class FuncDemoTreePlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {

    private static final String FUNCTREE = "functree";
    private static final String SEARCHFUNC = "searchfunc";
    private static final String DESCHTML = "deschtml";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = getView().getControl(FUNCTREE);
        treeView.addTreeNodeClickListener(this);
        Search search = getView().getControl(SEARCHFUNC);
        search.addEnterListener(this);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {

        String parentNodeId = (String) evt.getParentNodeId();
        // Nodes with no parent id are ignored, so only child nodes are looked up as functions.
        if (HRStringUtils.isEmpty(parentNodeId)) {
            return;
        }

        Html html = getView().getControl(DESCHTML);

        // The same cache key is read in treeNodeDoubleClick; both handlers depend on the item list
        // stored there.
        @SuppressWarnings("unchecked") List<FunctionItem> functionItems = FormulaCacheUtils.getFunctionItemsFromPageCache(this.getView(), "hbp_function_item_cache_key", FunctionItem.class);

        // The clicked node's id is used as the function item identifier for the lookup.
        Optional<FunctionItem> functionItemOptional =
            HRFunctionHelper.getFunctionItem(functionItems, String.valueOf(evt.getNodeId()));

        // The description is set as HTML content, then the control is made visible, because it may
        // be hidden until a function is chosen.
        html.setConent(functionItemOptional.get().getFuncDescription());
        this.getView().setVisible(Boolean.TRUE, DESCHTML);
    }

    @Override
    public void treeNodeDoubleClick(TreeNodeEvent evt) {
        String parentNodeId = (String) evt.getParentNodeId();
        if (HRStringUtils.isEmpty(parentNodeId)) {
            return;
        }

        // When the form is in view status, a double click inserts nothing, so the formula cannot
        // be changed.
        if (FormulaViewServiceHelper.isViewStatus(this.getView())) {
            return;
        }

        @SuppressWarnings("unchecked") List<FunctionItem> functionItems = FormulaCacheUtils.getFunctionItemsFromPageCache(this.getView(), "hbp_function_item_cache_key", FunctionItem.class);
        Optional<FunctionItem> functionItemOptional =
            HRFunctionHelper.getFunctionItem(functionItems, String.valueOf(evt.getNodeId()));
        CustomControl formulaEditor = getView().getControl("formulaeditor");
        // The payload tells the editor control to run insertValue with the function's full name.
        // The millisecond timestamp changes on every call, so two double clicks on the same
        // function still send different data.
        Map<String, String> data = new HashMap<>();
        data.put("method", "insertValue");
        data.put("value", functionItemOptional.get().getFuncFullName());
        data.put("date", String.valueOf(new Date().getTime()));
        formulaEditor.setData(data);
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {

    }


}
