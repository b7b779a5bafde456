/*
 * Drives the formula editor's tree of functions and data-grade items. Clicking a leaf shows its
 * description rendered from a Freemarker template, double-clicking a leaf inserts a call skeleton
 * into the "formulaeditor" control, and the search box filters both trees. Nodes are resolved by
 * id through FormulaCacheUtils, and search reads node lists from the formula page cache, so every
 * result depends on what was cached for the view. A node id is looked up first as a function, and
 * only when that fails as a data-grade item.
 */
package kd.hr.hbp.formplugin.web.formula;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Html;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.formula.entity.freemarker.FormulaDescFreemarkerVO;
import kd.hr.hbp.business.service.formula.entity.item.DataGradeResultItem;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.ParamItem;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.service.formula.helper.FormulaViewServiceHelper;
import kd.hr.hbp.business.service.formula.utils.FormulaCacheUtils;
import kd.hr.hbp.business.service.formula.utils.FormulaTreeNodeUtils;
import kd.hr.hbp.business.service.formula.utils.FormulaUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.business.util.FreemarkerUtil;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 表达式函数、数据取值项和取值项取值树插件
 *
 */
public final class FormulaFuncTreePlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {

    private static final Log LOG = LogFactory.getLog(FormulaFuncTreePlugin.class);
    private static final String FUNCTREE = "functree";
    private static final String SEARCHFUNC = "searchfunc";
    private static final String DESCHTML = "deschtml";
    /**
     * Template used for both function and data-grade descriptions, loaded from the
     * /formula/template path.
     */
    private static final String TEMPLATE_NAME = "FormulaEditDesc";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getView().getControl(FUNCTREE);
        treeView.addTreeNodeClickListener(this);
        Search search = this.getView().getControl(SEARCHFUNC);
        search.addEnterListener(this);
    }

    @ExcludeFromJacocoGeneratedReport
    public void treeNodeClick(TreeNodeEvent evt) {
        String parentNodeId = (String) evt.getParentNodeId();
        // Top-level nodes, which have no parent id, are ignored, and the description panel keeps
        // its old content.
        if (HRStringUtils.isEmpty(parentNodeId)) {
            return;
        }
        Html html = this.getView().getControl(DESCHTML);
        // Stays empty for nodes that get no description and when the template fails, so the panel
        // is cleared in those cases.
        String desc = "";
        FunctionItem funcData = FormulaCacheUtils.findFuncById(String.valueOf(evt.getNodeId()), this.getView());

        //处理Freemarker
        try {
            if(Objects.nonNull(funcData)) {
                if (!funcData.isHasChild()) {
                    FreemarkerUtil freemarkerUtil = new FreemarkerUtil(FormulaFuncTreePlugin.class, "/formula/template");
                    desc = freemarkerUtil.process(new FormulaDescFreemarkerVO(funcData), FormulaFuncTreePlugin.TEMPLATE_NAME);
                }
            } else {
                DataGradeResultItem dataGradeItem = FormulaCacheUtils.findDataGradeById(String.valueOf(evt.getNodeId()), this.getView());
                // A data-grade node is described only when it is a leaf attached to a parent item.
                if(Objects.nonNull(dataGradeItem) && !dataGradeItem.isHasChild() && Objects.nonNull(dataGradeItem.getParentItem())) {
                    FreemarkerUtil freemarkerUtil = new FreemarkerUtil(FormulaFuncTreePlugin.class, "/formula/template");
                    desc = freemarkerUtil.process(new FormulaDescFreemarkerVO(dataGradeItem), FormulaFuncTreePlugin.TEMPLATE_NAME);
                }
            }
        } catch (Exception exception) {
            // The error is shown as a notification, and the empty description is still written
            // below.
            this.getView().showErrorNotification("freemarker_analysis_error:" + exception.getMessage());
        }
        html.setConent(desc);
        this.getView().setVisible(Boolean.TRUE, DESCHTML);
    }

    @ExcludeFromJacocoGeneratedReport
    public void treeNodeDoubleClick(TreeNodeEvent evt) {
        String parentNodeId = (String) evt.getParentNodeId();
        if (HRStringUtils.isEmpty(parentNodeId)) {
            return;
        }

        //当前为查看状态，不允许双击插入函数
        if (FormulaViewServiceHelper.isViewStatus(getView())) {
            return;
        }

        StringBuilder value;
        value = new StringBuilder();
        FunctionItem funcData = FormulaCacheUtils.findFuncById(String.valueOf(evt.getNodeId()), this.getView());

        //判断是否是函数节点
        if(Objects.nonNull(funcData)) {
            //含子节点的函数节点不允许插入
            if(funcData.isHasChild()) {
                return;
            }

            // The text is the category, then the function name in brackets, then one blank slot
            // per parameter. For example, category "C", name "F" and 2 parameters give "C[F]( ,
            // )".
            String prefix = funcData.getItemCategory() + "[%s]";

            value.append(String.format(prefix, funcData.getName()));
            List<ParamItem> paramList = funcData.getParams();

            appendParams(value, paramList);
            value.append(')');
        } else {
            DataGradeResultItem dataGradeResultItem = FormulaCacheUtils.findDataGradeById(String.valueOf(evt.getNodeId()), this.getView());
            //数据取值项取值节点的参数项不允许点击
            if(Objects.isNull(dataGradeResultItem) || dataGradeResultItem.isHasChild() || Objects.isNull(dataGradeResultItem.getParentItem())) {
                return;
            }

            // A data-grade call is named after its parent item and takes that item's data-grade
            // parameter slots, with this node's name as the last argument. For example, category
            // "C", parent "P", one parameter and node "N" give "C[P]( , N)".
            String prefix = dataGradeResultItem.getItemCategory() + "[%s]";
            value.append(String.format(prefix, dataGradeResultItem.getParentItem().getName()));
            List<ParamItem> paramList = dataGradeResultItem.getParentItem().getDataGradeParams();
            appendParams(value, paramList);
            value.append(", ").append(dataGradeResultItem.getName());
            value.append(')');
        }

        // The timestamp makes each insert payload distinct, so the same text inserted twice still
        // sends a new payload.
        CustomControl formulaEditor = this.getView().getControl("formulaeditor");
        Map<String, String> data = new HashMap<>();
        data.put("method", "insertValue");
        data.put("value", value.toString());
        data.put("date", String.valueOf(new Date().getTime()));
        formulaEditor.setData(data);
    }

    /**
     * Opens the argument list and writes one blank slot per parameter: a space before the first
     * and ", " before each later one. The caller adds the closing parenthesis. With no parameters
     * only "(" is written, so a function call becomes "C[F]()".
     */
    private void appendParams(StringBuilder value, List<ParamItem> paramList) {
        value.append('(');
        if(paramList == null || paramList.size() <= 0) {
            return;
        }

        //只按参数个数追加分隔符，不带入参数名和数据类型
        int size = paramList.size();
        for (int i = 0; i < size; i++) {
            if(i !=0) {
                value.append(',').append(' ');
            } else {
                value.append(' ');
            }
        }
    }

    /**
     * Both trees are searched and re-rendered every time, because each search runs on its own. The
     * "nothing found" tip appears only when neither tree has a match.
     */
    public void search(SearchEnterEvent arg) {
        String searchText = arg.getText();

        List<TreeNodeItem> functionNodeItem = FormulaCacheUtils.getListCustValueFromFormulaPageCache(
                this.getView(), "formula_fuc_tree_node_cache_key", TreeNodeItem.class);
        List<DataGradeResultItem> dataGradeNodeItem = FormulaCacheUtils.getListCustValueFromFormulaPageCache(
                this.getView(), "formula_data_grade_tree_node_cache_key", DataGradeResultItem.class);
        // Data-grade items are converted to tree node items so that both trees go through the same
        // search.
        List<TreeNodeItem> dataGradeTreeItemList = FormulaUtils.getDataGradeTreeItemList(dataGradeNodeItem);
        // 函数树
        boolean isFunctionFind = this.searchByCache(functionNodeItem, searchText, FormulaTreeNodeUtils.getFunctionRootItem());
        // 数据取值项树
        boolean isDataGradeFind = this.searchByCache(dataGradeTreeItemList, searchText, FormulaTreeNodeUtils.getDataGradeRootItem());
        if (isFunctionFind || isDataGradeFind) {
            return;
        }
        this.getView().showTipNotification(ResManager.loadKDString("已完成搜索，没有找到搜索项。", "FormulaFuncTreePlugin_0", "hrmp-hbp-formplugin", new Object[0]));
    }


    @ExcludeFromJacocoGeneratedReport
    private boolean searchByCache(List<TreeNodeItem> treeNodeItems, String searchText, TreeNodeItem rootNode) {
        List<TreeNodeItem> findNodeItems;
        if(HRStringUtils.isNotEmpty(searchText)) {

            // 得到搜索匹配项
            findNodeItems =  treeNodeItems.stream().filter((treeNodeItem)
                    -> HRStringUtils.isNotEmpty(treeNodeItem.getName()) && treeNodeItem.getName().contains(searchText)).collect(Collectors.toList());

            if(CollectionUtils.isEmpty(findNodeItems)) {
                // With no match, renderTree still runs and deletes the tree's root node.
                this.renderTree(rootNode, findNodeItems);
                return false;
            }

            // 获得所有父节点
            List<TreeNodeItem> parentNodeItem = FormulaTreeNodeUtils.getAllParentTreeNodeItem(findNodeItems, treeNodeItems);
            // 获得所有子节点
            List<TreeNodeItem> childNodeItem = FormulaTreeNodeUtils.getAllChildTreeNodeItem(findNodeItems, treeNodeItems);

            findNodeItems.addAll(parentNodeItem);
            findNodeItems.addAll(childNodeItem);

        } else {
            findNodeItems = treeNodeItems;
        }
        if(findNodeItems != null && !findNodeItems.isEmpty()) {
            // The root node is added so that it is rebuilt together with the nodes found.
            findNodeItems.add(rootNode);
        }

        this.renderTree(rootNode, findNodeItems);
        return true;
    }

    /**
     * Deletes the existing root node, expands that root id, and adds the nodes built from the list
     * when FormulaTreeNodeUtils returns any.
     */
    private void renderTree(TreeNodeItem rootNode, List<TreeNodeItem> findNodeItems) {
        TreeView treeView = this.getView().getControl(FormulaFuncTreePlugin.FUNCTREE);
        treeView.deleteNode(rootNode.getId());
        // 展开根节点
        treeView.expand(rootNode.getId());

        //加载树
        FormulaTreeNodeUtils.loadTreeNodeItemList(findNodeItems).ifPresent(treeView::addNodes);
    }

}
