/*
 * Abstract form plugin for a formula-setting page. It fills an item tree and a function tree from
 * items that subclasses supply, drives a script-based formula editor control through setData
 * payloads, and checks and parses the expression before save-type operations. The function,
 * calculation, data grade and result items are loaded once per page and kept together in one
 * page-cache map under hbp_formula_cache_key. Every writer merges into that map under a
 * distributed lock and then pushes a fresh key set to the editor. Binding runs in order:
 * initialize puts result items into the entity cache, beforeBindData builds the trees, and
 * afterBindData loads the editor text and sets view-state visibility. The editor reports each edit
 * through customEvent into originalexp, and a successful parse writes the executable, unique-code
 * and dependency fields back into the model.
 */
package kd.hr.hbp.formplugin.web.formula;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.service.formula.FormulaFormatService;
import kd.hr.hbp.business.service.formula.FormulaParseService;
import kd.hr.hbp.business.service.formula.entity.FormulaInfo;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.DataGradeItem;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.Item;
import kd.hr.hbp.business.service.formula.entity.item.ResultItem;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.CalItemTypeEnum;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.enums.FormulaKeyEnum;
import kd.hr.hbp.business.service.formula.helper.FormulaDataServiceHelper;
import kd.hr.hbp.business.service.formula.helper.FormulaReplaceHelper;
import kd.hr.hbp.business.service.formula.helper.FormulaSplitHelper;
import kd.hr.hbp.business.service.formula.helper.FormulaViewServiceHelper;
import kd.hr.hbp.business.service.formula.utils.FormulaCacheUtils;
import kd.hr.hbp.business.service.formula.utils.FormulaListUtils;
import kd.hr.hbp.business.service.formula.utils.FormulaOperatorUtils;
import kd.hr.hbp.business.service.formula.utils.FormulaTreeNodeUtils;
import kd.hr.hbp.business.service.formula.utils.FormulaUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hbp.formplugin.web.formula.control.FormulaResultItemEdit;
import kd.sdk.annotation.SdkPlugin;

/**
 * Subclasses supply only the calculation items and result items, plus optional data grade items
 * and function filters; the tree, editor and cache handling all live here. Most lifecycle
 * overrides catch and log every exception, so a failure in one step does not stop the page from
 * rendering.
 */
@SdkPlugin(name = "公式计算配置模板抽象类插件")
public abstract class FormulaSettingEdit extends HRDataBaseEdit {

    private static final Log LOGGER = LogFactory.getLog(FormulaSettingEdit.class);

    // 工具栏
    private static final String[] BTNKEYARRAY = new String[] {"oper_plus", "oper_subtract", "oper_multiply","oper_divide",
    "oper_quot","oper_point","oper_//","oper_equal","oper_unequal","oper_lt","oper_gt","oper_ltorequal","oper_gtorequal","oper_parentheses"
    ,"condition_if","condition_then","condition_elseif","condition_else","condition_and","condition_or","condition_like","condition_result",
    "bar_save","bar_saveasdraft","bar_example","bar_format","bar_close", "imageap" , "condition_endif","oper_assign","complex_while","complex_while_end",
    "type_text","type_int","type_num","type_boolean","type_date","type_datetime","type_object",
    "type_arr_number","type_arr_text","type_arr_boolean","type_arr_int","type_arr_date","type_arr_obj","invoke_length",
    "oper_long_annotation","condition_null","condition_exit",
            "op_export","show_more","hide_more","condition_for","condition_endfor"};


    // 公式表单
    private static final String FORMULAEDITOR = "formulaeditor";

    /**
     * Operation key that opens the preview page as a modal with the current expression; the
     * operation itself is always cancelled afterwards.
     */
    private static final String FORMULAPREVIEW = "formulapreview";

    /**
     * Operation key for formatting; the formatting is done inside this plugin and the operation is
     * then cancelled.
     */
    private static final String FORMULAFORMAT = "formulaformat";

    /**
     * Operation key for the syntax check, which parses the formula and saves nothing.
     */
    private static final String GRAMMAR_CHECK = "grammarcheck";

    // 模拟运算
    private static final String SIMULATION_CALCULATE = "simulation";
    // 查看示例
    private static final String VIEW_EXAMPLE =  "vieweg";

    // 描述
    private static final String DESCHTML = "deschtml";

    // 项目TreeView
    private static final String ITEMTREEVIEW = "itemtreeview";

    // 函数TreeView
    private static final String FUNCTREE = "functree";

    // 公式编辑器上面区域
    private static final String CONTROL_FS_BASE_INFO = "fs_baseinfo";

    /**
     * Operator toolbar panel. It is hidden in view status and after a successful submit, and shown
     * again after unsubmit or change.
     */
    private static final String CONTROL_OPER_PANEL = "flexpanelap14";

    /**
     * Page-cache key that holds the ids of result items initResultItemCache has already put into
     * the entity cache; later calls use it to skip rebuilding those rows.
     */
    private static final String CACHE_INIT_RESULT_ITEM_ID_KEY = "cache_init_result_item_id_key";

    // 语法检查按钮
    private static final String BTN_GRAMMAR_CHECK = "grammarcheckbtn";

    // 格式化
    private static final String BTN_FORMAT = "formatbtn";

    // 预览
    private static final String BTN_PRE_VIEW = "previewbtn";

    /**
     * Panel with the extra operators. It starts hidden after binding and is toggled by the
     * show_more and hide_more buttons.
     */
    private static final String CONTROL_OPERATOR_MORE = "opermorepanel";

    /**
     * 获取计算项树节点
     *
     * @return TreeNodeItem列表
     */
    protected abstract Optional<List<TreeNodeItem>> getTreeNodeItemList();

    /**
     * 获取结果项列表
     *
     * @return Optional.、List<ResultItem>
     */
    protected abstract Optional<List<ResultItem>> getResultItemList();

    /**
     * 获取数据权限项列表
     *
     * @return Optional.、List<TreeNodeItem>
     */
    protected Optional<List<TreeNodeItem>> getDataGradeItemList() {
        // With the default empty result, getDataGradeItemTreeNodeCache caches only the DG
        // category. initDataGradeTree then ends up with a root that has no children, and it does
        // not add that root to the tree.
        return Optional.empty();
    }

    /**
     * 外部只能自定义函数分类映射key
     *
     * @return 默认返回 null
     */
    protected Set<String> getExtFuncTypeNumbers() {
        // Null is passed unchanged to FormulaDataServiceHelper.getFuncList together with
        // getExtFuncTypeNames; subclasses override both hooks to narrow the function list.
        return null;
    }

    /**
     * 外部只能自定义函数分类映射Name
     *
     * @return 默认返回 null
     */
    protected Set<String> getExtFuncTypeNames() {
        // Paired with getExtFuncTypeNumbers; both values go into the same getFuncList call in
        // getFunctionTreeNodeCache.
        return null;
    }

    /**
     * 获取原始公式表达式
     *
     * @return String 原始表达式
     */
    protected String getOriginalExp() {
        // updateCache runs before the read so the value reflects what the model currently holds.
        // Every emptiness check, format and preview call reads the expression through here.
        this.getModel().updateCache();
        return (String) this.getModel().getValue("originalexp");
    }

    /**
     * 获取显示公式表达式
     *
     * @return 显示公式
     */
    protected String getShowFormulaByUniqueCodeExp() {
        // uniquecodeexp is the stored form written by setFormulaSaveValue, in which items are
        // referred to by unique code rather than by display name.
        String uniqueCodeExp = (String) this.getModel().getValue("uniquecodeexp");
        FormulaSplitHelper splitHelper = new FormulaSplitHelper();
        // The expression is split into nodes. Each node's unique code is then swapped for its
        // display name, using the map built from the cached function, data grade and calculation
        // items, and the result is formatted.
        List<OriginalNode> splitNodes = splitHelper.getOriginalNodes(uniqueCodeExp, null);
        Map<String, String> uniqueCodeDisplayNameMap = getUniqueCodeToDisplayNameMap();
        String formulaExp = FormulaFormatService.formatFormulaExp(FormulaReplaceHelper.transfer(splitNodes, uniqueCodeDisplayNameMap), getView());
        IDataEntityProperty originalExpProp = this.getModel().getProperty("originalexp");
        // Writing the display text into originalexp marks the field as changed. Clearing its
        // bizChanged flag right afterwards stops an opened but untouched formula from counting as
        // a business change.
        getModel().setValue("originalexp", formulaExp);
        this.getModel().getDataEntity().getDataEntityState().setBizChanged(originalExpProp.getOrdinal(), false);
        return formulaExp;
    }

    /**
     * Combines the cached function, data grade and calculation items with the current data entity
     * into a map from unique code to display name. The result depends on the trees having been
     * cached, which beforeBindData does before afterBindData calls this.
     */
    private Map<String, String> getUniqueCodeToDisplayNameMap() {
        Map<String, FunctionItem> functionItems = FormulaCacheUtils.getMapCustValueFromFormulaPageCache(getView(),
                "formula_fuc_map_cache_key", FunctionItem.class);
        Map<String, DataGradeItem> dataGradeItems = FormulaCacheUtils.getMapCustValueFromFormulaPageCache(getView(),
                "formula_data_grade_map_cache_key", DataGradeItem.class);
        Map<String, CalItem> calItems = FormulaCacheUtils.getMapCustValueFromFormulaPageCache(getView(),
                "formula_cal_item_map_cache_key", CalItem.class);
        return FormulaReplaceHelper.getUniqueCodeToDisplayNameMap(getModel().getDataEntity(true), functionItems.values(), dataGradeItems.values(), calItems.values());
    }

    /**
     * 初始化计算项树
     *
     * @param treeNodeCacheList treeNodeCacheList
     * @param isUpdateCache 是否更新计算项缓存
     */
    protected void initItemTree(List<TreeNodeItem> treeNodeCacheList, boolean isUpdateCache) {
        // A page-cache flag limits the dynamic-object expansion to once per page. Without it, each
        // call would append the generated child items to the cached list again.
        if (!Boolean.parseBoolean(getPageCache().get("isCompleteInitDynamicObjectOfItemTree"))) {
            if (handleDynamicObject(treeNodeCacheList)) {
                getPageCache().put("isCompleteInitDynamicObjectOfItemTree","true");
                // When any dynamic-object item was found, the list now has new children, so the
                // cache is rewritten even if the caller passed false.
                isUpdateCache = true;
            }
        }
        Optional<List<TreeNode>> optionalTreeNodes = FormulaTreeNodeUtils.loadTreeNodeItemList(treeNodeCacheList);
        TreeView treeView = getView().getControl(ITEMTREEVIEW);
        if (optionalTreeNodes.isPresent()) {
            List<TreeNode> treeNodes = optionalTreeNodes.get();
            FormulaSettingEdit.LOGGER.info("initItemTree_size_is_{},isUpdateCache = {}", treeNodes.size(), isUpdateCache);
            // All nodes are removed before the new ones are added, so this call replaces the whole
            // tree rather than merging into it.
            treeView.deleteAllNodes();
            treeView.addNodes(treeNodes);
        } else {
            treeView.deleteAllNodes(); // 如果是为空，需要清理 不存在删除不报错
        }
        if (isUpdateCache) {
            // The cache update stores three views of the same list: a map from
            // FormulaUtils.itemListToMap, the list itself for rebuilding the tree, and a map of
            // CalItems keyed by id, where a repeated id keeps the first item.
            Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(3);
            // The category set is read, extended and written back, so categories cached earlier by
            // the other trees are kept.
            Set<String> itemCategorySet = new HashSet<>(FormulaCacheUtils.getListBaseValueFromFormulaPageCache(getView(),
                    "formula_item_category_set_cache_key", String.class));
            tempMap.put("formula_cal_item_map_cache_key", FormulaUtils.itemListToMap(treeNodeCacheList));
            tempMap.put("formula_cal_item_tree_node_cache_key", treeNodeCacheList);

            tempMap.put("formula_cal_item_node_id_cache_key", treeNodeCacheList.stream().filter(item -> item instanceof CalItem)
                    .collect(Collectors.toMap(Item::getId, item -> item, (x1, x2) -> x1)));
            itemCategorySet.addAll(FormulaUtils.getItemCategorySet(treeNodeCacheList));
            tempMap.put("formula_item_category_set_cache_key", itemCategorySet);
            updateFormulaAllCacheMap(tempMap);
            // The editor gets a fresh key set after the merge, so it receives the newly added
            // items.
            refreshFormulaEdit();
        }
    }

    /**
     * 处理处理动态对象
     *
     * @param treeNodeCacheList
     */
    private static boolean handleDynamicObject(List<TreeNodeItem> treeNodeCacheList) {
        // The dynamic-object items are collected into a separate list before any children are
        // appended, so the children generated in this pass are not themselves expanded.
        List<TreeNodeItem> nodeItemsOfDys = treeNodeCacheList.stream()
                .filter(node -> node.getDataType() == DataTypeEnum.DYNAMIC_OBJECT)
                .collect(Collectors.toList());
        nodeItemsOfDys.forEach(node -> {
            String entityNumber = node.getEntityNumber();
            // Items without an entity number are skipped, but they still count toward the true
            // return value.
            if (HRStringUtils.isNotEmpty(entityNumber)) {
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
                DataEntityPropertyCollection entityProperties = dataEntityType.getProperties();

                // Dynamic Object下的单值字段
                List<ISimpleProperty> simpleProperties = entityProperties.getSimpleProperties(true);
                handleDynamicObjectFieldProp(treeNodeCacheList, node, simpleProperties);

                // Dynamic Object下的子集字段
                List<ICollectionProperty> collectionProperties = entityProperties.getCollectionProperties(true);
                handleDynamicObjectEntryFieldProp(treeNodeCacheList, node, collectionProperties, entityNumber);
            }
        });
        // True whenever at least one DYNAMIC_OBJECT item exists, even if none had an entity number
        // and nothing was appended.
        return nodeItemsOfDys.size()>0;
    }

    /**
     * 处理处理动态对象子集字段
     *
     * @param treeNodeCacheList
     * @param node
     * @param collectionProperties
     * @param entityNumber
     */
    private static void handleDynamicObjectEntryFieldProp(List<TreeNodeItem> treeNodeCacheList, TreeNodeItem node, List<ICollectionProperty> collectionProperties, String entityNumber) {
        // Only EntryProp collections become items. For each one, an ARRAY_DYNAMIC item is added
        // first and then the fields of its rows are added beneath it.
        for (ICollectionProperty collectionProperty : collectionProperties) {
            if (collectionProperty instanceof EntryProp) {
                // 定义唯一编码
                String UniqueCodeTemp = node.getItemCategory() + "$" + entityNumber + "$" + collectionProperty.getName();

                // 创建CalItem并设置属性
                CalItem calItemTemp = new CalItem();
                calItemTemp.setParentId(node.getId());
                calItemTemp.setItemCategory(node.getItemCategory());
                calItemTemp.setHasChild(true);
                // The name joins the parent item's name and the entry's localized display name
                // with an underscore.
                calItemTemp.setName(node.getName() + "_" + collectionProperty.getDisplayName().getLocaleValue());
                calItemTemp.setId(UniqueCodeTemp);
                calItemTemp.setUniqueCode(UniqueCodeTemp);
                calItemTemp.setDataType(DataTypeEnum.ARRAY_DYNAMIC);
                calItemTemp.setItemType(CalItemTypeEnum.BASE_DATA);
                calItemTemp.setEntityNumber(entityNumber + "$" + collectionProperty.getName());
                calItemTemp.setFieldNum(collectionProperty.getName());
                calItemTemp.setParentDataType(DataTypeEnum.DYNAMIC_OBJECT);
                calItemTemp.setParentUniqueCode(node.getUniqueCode());
                // The entry item is appended before its fields are processed, so the name and code
                // collision checks for those fields also see this entry item.
                treeNodeCacheList.add(calItemTemp);

                // 获取DynamicCollectionItemPropertyType并处理其简单属性
                DataEntityPropertyCollection properties = ((EntryProp)collectionProperty).getDynamicCollectionItemPropertyType().getProperties();
                List<ISimpleProperty> simpleProperties1 = properties.getSimpleProperties(true);
                // The entry item is passed as the parent, so its id, name, entity number, unique
                // code and ARRAY_DYNAMIC type become the parent values of each row field.
                handleDynamicObjectFieldProp(treeNodeCacheList, calItemTemp, simpleProperties1);
            }
        }
    }

    /**
     * 处理处理动态对象字段
     *
     * @param treeNodeCacheList
     * @param node
     * @param allFields
     */
    private static void handleDynamicObjectFieldProp(List<TreeNodeItem> treeNodeCacheList, TreeNodeItem node, List<? extends IDataEntityProperty> allFields) {
        // The parent values are read once up front; each field that gets a data type becomes a
        // leaf CalItem under this node.
        String nodeId = node.getId();
        String name = node.getName();
        String itemCategory = node.getItemCategory();
        String entityNumber = node.getEntityNumber();
        String uniqueCode = node.getUniqueCode();
        DataTypeEnum parentDataType = node.getDataType();

        allFields.stream().forEach(property -> {
            DataTypeEnum dataType = null;

            // The type mapping takes the first match, so AmountProp is tested before DecimalProp.
            // Date and datetime fields with a related date-time range fall through every check,
            // get no type and produce no item, as do any other property kinds.
            if (property instanceof TextProp) {
                dataType = DataTypeEnum.TEXT;
            } else if (property instanceof IntegerProp) {
                dataType = DataTypeEnum.INT;
            } else if (property instanceof DateProp && (((DateProp)property).getRelateDateTimeRange() == null)) {
                dataType = DataTypeEnum.DATE;
            } else if (property instanceof DateTimeProp && (((DateTimeProp)property).getRelateDateTimeRange() == null)) {
                dataType = DataTypeEnum.DATETIME;
            } else if (property instanceof BasedataProp) {
                dataType = DataTypeEnum.BASE;
            } else if (property instanceof BooleanProp) {
                dataType = DataTypeEnum.BOOLEAN;
            } else if (property instanceof AmountProp) {
                dataType = DataTypeEnum.MONEY;
            } else if (property instanceof DecimalProp) {
                dataType = DataTypeEnum.NUM;
            }

            if (dataType != null) {
                // 生成唯一代码并检查名称重复
                String UniqueCodeTemp = itemCategory + "$" + entityNumber + "$" + property.getName();
                CalItem calItemTemp = new CalItem();
                calItemTemp.setParentId(nodeId);
                calItemTemp.setItemCategory(itemCategory);

                // 检查当前节点的displayName或treeShowName是否已经存在于calList中
                String displayDame = property.getDisplayName().getLocaleValue();
                // The scan covers the whole list, including fields added earlier in this same
                // loop, so two sibling fields with the same display name also collide.
                boolean anyMatch = treeNodeCacheList.stream()
                        .anyMatch(nodeTemp -> displayDame.equals(nodeTemp.getName()) || displayDame.equals(nodeTemp.getTreeNodeShowName()));
                if (anyMatch) {
                    // On a name clash, the stored name becomes parentName_displayName while the
                    // tree still shows the plain display name; for example, a field shown as Age
                    // under item Emp is stored as Emp_Age.
                    calItemTemp.setName(node.getName() + "_" + displayDame);
                    calItemTemp.setTreeNodeShowName(displayDame);
                } else {
                    calItemTemp.setName(displayDame);
                    calItemTemp.setTreeNodeShowName(displayDame);
                }

                // 检查UniqueCode是否重复
                String finalUniqueCodeTemp = UniqueCodeTemp;
                boolean anyMatch2 = treeNodeCacheList.stream()
                        .anyMatch(nodeTemp -> finalUniqueCodeTemp.equals(nodeTemp.getUniqueCode()));
                if (anyMatch2) {
                    // On a code clash, the category prefix is replaced by the parent's unique
                    // code; for example, CAT$ent$age becomes P1$ent$age when the parent code is
                    // P1. The new code is not checked again.
                    UniqueCodeTemp = uniqueCode + "$" + entityNumber + "$" + property.getName();
                }

                calItemTemp.setId(UniqueCodeTemp);
                calItemTemp.setUniqueCode(UniqueCodeTemp);
                calItemTemp.setHasChild(false);
                calItemTemp.setDataType(dataType);
                calItemTemp.setItemType(CalItemTypeEnum.BASE_DATA);
                // arrIndex holds the property's ordinal, taken as a string.
                calItemTemp.setArrIndex(String.valueOf(property.getOrdinal()));
                calItemTemp.setFieldNum(property.getName());
                calItemTemp.setParentDataType(parentDataType);
                calItemTemp.setParentUniqueCode(uniqueCode);
                calItemTemp.setParentName(name);

                // Base data fields point at the referenced entity and keep its number property and
                // display property names as one comma-separated pair.
                if (property instanceof BasedataProp) {
                    calItemTemp.setEntityNumber(((BasedataProp)property).getBaseEntityId());
                    calItemTemp.setPropertyField(((BasedataProp)property).getNumberProp() + "," + ((BasedataProp)property).getDisplayProp());
                }

                treeNodeCacheList.add(calItemTemp);
            }
        });
    }

    /**
     * 初始化数据权限树
     *
     * @param treeNodeCacheList
     * @param isUpdateCache
     */
    protected void initDataGradeTree(List<TreeNodeItem> treeNodeCacheList, boolean isUpdateCache) {
        // A null list leaves both the tree and the cache untouched.
        if (Objects.nonNull(treeNodeCacheList)) {
            FormulaSettingEdit.LOGGER.info("initDataGradeTree_size_is_{},isUpdateCache = {}", treeNodeCacheList.size(), isUpdateCache);
            // Data grade nodes share the FUNCTREE control with the functions. They sit under their
            // own root item, which is appended to the filtered list so loadTreeNodeItemList can
            // build the subtree.
            List<TreeNodeItem> dataGradeTreeItemList = FormulaUtils.getDataGradeTreeItemList(treeNodeCacheList);
            TreeView treeView = getView().getControl(FUNCTREE);
            TreeNodeItem rootItem = getDataGradeRootItem();
            dataGradeTreeItemList.add(rootItem);
            Optional<List<TreeNode>> optionalTreeNodes = FormulaTreeNodeUtils.loadTreeNodeItemList(dataGradeTreeItemList);

            if (optionalTreeNodes.isPresent()) {
                List<TreeNode> treeNodes = optionalTreeNodes.get();
                // The old root and its subtree are deleted first. The first returned node is then
                // taken as the new root and added only when it has children, so with no data grade
                // items the root simply disappears.
                treeView.deleteNode(rootItem.getId());
                TreeNode treeNode = treeNodes.get(0);
                if (Objects.nonNull(treeNode.getChildren()) && !treeNode.getChildren().isEmpty()) {
                    FormulaSettingEdit.LOGGER.info("addDataGradeNode_size_is_{},isUpdateCache = {}", treeNode.getChildren().size(),
                            isUpdateCache);
                    treeView.addNodes(treeNodes);
                }
            }

            if (isUpdateCache) {
                Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(3);
                Set<String> itemCategorySet = new HashSet<>(FormulaCacheUtils.getListBaseValueFromFormulaPageCache(getView(),
                        "formula_item_category_set_cache_key", String.class));
                // Same cache merge as in initItemTree, but under the data grade keys; it stores
                // the unfiltered input list, not the one with the root added.
                tempMap.put("formula_data_grade_map_cache_key", FormulaUtils.itemListToMap(treeNodeCacheList));
                tempMap.put("formula_data_grade_tree_node_cache_key", treeNodeCacheList);

                itemCategorySet.addAll(FormulaUtils.getItemCategorySet(treeNodeCacheList));
                tempMap.put("formula_item_category_set_cache_key", itemCategorySet);
                updateFormulaAllCacheMap(tempMap);
                refreshFormulaEdit();
            }
        }
    }
    /**
     * Builds rows of the resultitem base data type from ResultItems and puts them into the entity
     * cache for that type. With isUpdateCache set, it also stores the items in the formula cache
     * map and refreshes the editor.
     */
    protected void initResultItemCache(List<ResultItem> resultItemList, boolean isUpdateCache) {

        // Ids recorded by an earlier run; this stays null until a run has built at least one row.
        List resultItemIds = FormulaCacheUtils.getValueFromPageCache(getView(),
                CACHE_INIT_RESULT_ITEM_ID_KEY, List.class);


        if ( Objects.nonNull(resultItemList) ) {
            LOGGER.info("initResultItemCache_size_is_{},isUpdateCache = {}", resultItemList.size(), isUpdateCache);

            BasedataProp property = (BasedataProp) getModel().getProperty("resultitem");
            int size = resultItemList.size();
            List<DynamicObject> resultList = new ArrayList<>(size);
            // Without a resultitem property on the form, nothing is cached, and the formula cache
            // update further down is skipped too.
            if ( Objects.isNull(property)){
                return;
            }
            IDataEntityType dynamicObjectType = property.getComplexType();

            DataEntityCacheManager cacheManager = new DataEntityCacheManager(dynamicObjectType);

            // Returns early when ids were recorded before and the entity cache still returns
            // every one of them, so the rows are not rebuilt on every initialize.
            if (Objects.nonNull(resultItemIds) && cacheManager.get(resultItemIds.toArray()).keySet().containsAll(resultItemIds)) {
                return;
            }
            List<String> resultTmpIds = new ArrayList<>(size);

            for (Object resultItemObj : resultItemList) {

               convertObjToResultItem(resultItemObj).ifPresent(resultItem->{
                   String uniqueCode = resultItem.getUniqueCode();
                   // Items with an empty unique code or the code 0 are skipped. The unique code is
                   // used as both the number and the uniquecode of the row.
                   if (HRStringUtils.isNotEmpty(uniqueCode) && !"0".equals(uniqueCode)) {
                       String id = resultItem.getId();
                       DynamicObject data = new DynamicObject((DynamicObjectType)dynamicObjectType);
                       data.set("id",id);
                       resultTmpIds.add(id);
                       data.set("name",resultItem.getName());
                       data.set("itemcategory",resultItem.getItemCategory());
                       data.set("number",uniqueCode);
                       data.set("uniquecode",uniqueCode);
                       // datatype stores the enum constant's name, and issubsectionitem stores 1
                       // or 0 from isCalProportionItem.
                       data.set("datatype",resultItem.getDataType().name());
                       data.set("datalength",resultItem.getDataLength());
                       data.set("scale",resultItem.getScale());
                       data.set("issubsectionitem",resultItem.isCalProportionItem()?"1":"0");
                       data.set("entitynumber",resultItem.getEntityNumber());
                       data.set("propertyfield",resultItem.getPropertyField());
                       // Marking the row as loaded from the database gives it the state of a
                       // persisted record rather than a new one.
                       data.getDataEntityState().setFromDatabase(true);
                       resultList.add(data);
                   }
           });
            }

            if (!resultList.isEmpty()) {
                // The recorded id list is replaced, not merged, so it always matches the last
                // batch put into the entity cache.
                cacheManager.put(resultList.toArray());
                FormulaCacheUtils.putValueIntoPageCache(getView(), CACHE_INIT_RESULT_ITEM_ID_KEY, resultTmpIds);
            }


            if (isUpdateCache) {
                Map<String, Object> tempMap = new HashMap<>(2);
                tempMap.put("formula_result_item_map_cache_key",
                        FormulaUtils.itemListToMap(new ArrayList<>(resultItemList)));
                tempMap.put("formula_result_item_list_cache_key", resultItemList);
                updateFormulaAllCacheMap(tempMap);
                refreshFormulaEdit();
            }
        }
    }

    /**
     * Hook that returns a new parse service on every call. checkExp, checkAndParseExpBeforeSave
     * and showSimulationPage all get their parser here, so an override changes parsing everywhere.
     */
    protected FormulaParseService getFormulaParseService() {
        return new FormulaParseService();
    }

    /**
     * Hook run after setFormulaSaveValue has left init mode, for subclasses that must write extra
     * fields from the parsed formula.
     */
    protected void afterSettingParseModelValue(FormulaInfo formulaInfo) {}

    /**
     * 设置公式表达式控件值
     *
     * @param originalExp 公式表达式
     */
    protected void setFormulaEditorValue(String originalExp) {
        // The editor is a custom control driven by data maps: method names the action and value
        // carries the content.
        CustomControl formulaEditor = (CustomControl) this.getView().getControl(FORMULAEDITOR);
        Map<String, Object> data = new HashMap<>(3);
        data.put("method","setValue");
        data.put("value",originalExp);
        // The current time makes each payload differ from the previous one, even when the value is
        // the same.
        data.put("date",String.valueOf(System.currentTimeMillis()));
        formulaEditor.setData(data);
    }

    @Override
    public void registerListener(EventObject eventObject) {
        try {
            super.registerListener(eventObject);
            // Every toolbar key gets a click listener, including the bar_ keys and imageap; click
            // only acts on the prefixes it checks and on show_more and hide_more.
            this.addClickListeners(BTNKEYARRAY);
            // When the form has a plain resultitem base data edit, a FormulaResultItemEdit copy of
            // it is registered in the view's control index under the same key.
            createDynamicBaseDataEdit().ifPresent(item -> {
                List<Control> items = new ArrayList<>(1);
                items.add(item);
                this.getView().createControlIndex(items);
            });
        } catch (Exception exception) {
            LOGGER.error("error_", exception);
        }
    }

    @Override
    public void initialize() {
        try {
            super.initialize();
            // Runs before binding, so the result item rows are in the entity cache before
            // beforeBindData sets resultitem from resultitemid. False leaves the formula map alone
            // here, since getResultItemCache already wrote it on a cache miss.
            this.initResultItemCache(this.getResultItemCache(), false);
        } catch (Exception exception) {
            LOGGER.error("error_", exception);
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        try {
            super.beforeBindData(eventObject);
            // Each tree is built from its page-cache entry; when the entry is empty, the items are
            // loaded and cached first.
            this.initTree("formula_fuc_tree_node_cache_key");
            this.initTree("formula_cal_item_tree_node_cache_key");
            this.initTree("formula_data_grade_tree_node_cache_key");
        } catch (Exception exception) {
            LOGGER.error("error_", exception);
        }

        // 根据结果项id回填结果项基础资料
        String rsId = (String) this.getModel().getValue("resultitemid");
        if (!HRStringUtils.isEmpty(rsId)){
            this.getModel().setValue("resultitem", rsId);
        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        try {
            super.afterBindData(eventObject);
            // The editor is set up after binding, so the display expression built from
            // uniquecodeexp uses the items cached in beforeBindData.
            initFormulaEditor(getFormulaAllCacheMap());
            // 查看状态
            Container baseInfo = this.getView().getControl(CONTROL_FS_BASE_INFO);
            // In view status, the base info area collapses and the operator panel is hidden. The
            // extra-operator panel is always reset to hidden, with only show_more visible.
            boolean viewStatus = FormulaViewServiceHelper.isViewStatus(this.getView());
            baseInfo.setCollapse(viewStatus);
            this.getView().setVisible(!viewStatus, new String[] {CONTROL_OPER_PANEL});
            this.getView().setVisible(Boolean.FALSE, new String[] {CONTROL_OPERATOR_MORE});
            this.getView().setVisible(Boolean.TRUE, new String[] {"show_more"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"hide_more"});
        } catch (Exception exception) {
            LOGGER.error("error_", exception);
        }
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void click(EventObject evt) {
        try {
            super.click(evt);
            Control source = (Control) evt.getSource();
            final String key = source.getKey();
            // Keys with these prefixes insert operator text into the editor. Keys with other
            // prefixes, such as bar_, do nothing here.
            if (key.startsWith("num_") || key.startsWith("op_") || key.startsWith("oper_")
                    || key.startsWith("condition_") || key.startsWith("complex_")
                    || key.startsWith("type_") || key.startsWith("invoke_")) {
                this.addOperationToEditor(key);
            }
            // show_more and hide_more each swap which of the two buttons is visible while showing
            // or hiding the extra-operator panel.
            if ("show_more".equals(key)) {
                this.getView().setVisible(Boolean.TRUE, new String[] {CONTROL_OPERATOR_MORE});
                this.getView().setVisible(Boolean.FALSE, new String[] {"show_more"});
                this.getView().setVisible(Boolean.TRUE, new String[] {"hide_more"});
            } else if ("hide_more".equals(key)) {
                this.getView().setVisible(Boolean.FALSE, new String[] {CONTROL_OPERATOR_MORE});
                this.getView().setVisible(Boolean.FALSE, new String[] {"hide_more"});
                this.getView().setVisible(Boolean.TRUE, new String[] {"show_more"});
            }
        } catch (Exception e) {
            LOGGER.error("error_", e);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        try {
            super.beforeItemClick(evt);
            String operationKey = evt.getOperationKey();
            if (HRStringUtils.isNotEmpty(operationKey)) {
                switch (operationKey) {
                    case "save":
                    case "submit":
                    case "saveandnew":
                    case "confirmchange":
                        // The save-type operation is cancelled when the expression is empty or
                        // fails to parse; the parse is skipped when the expression is empty. On
                        // success, checkAndParseExpBeforeSave has already written the derived
                        // fields into the model before the operation runs.
                        if (refreshCacheAndCheckFormulaIsEmpty() || !checkAndParseExpBeforeSave()) {
                            evt.setCancel(true);
                            break;
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception exception) {
            LOGGER.error("error_", exception);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        try {
            super.beforeDoOperation(args);
            FormOperate operate = (FormOperate) args.getSource();
            switch (operate.getOperateKey()) {
                case FORMULAPREVIEW:
                    // Preview only opens a page, so the operation is always cancelled afterwards.
                    openFormulaExamplePage("hbp_formulapreview", ShowType.Modal, getOriginalExp());
                    args.setCancel(true);
                    break;
                case FORMULAFORMAT:
                    // 格式化在插件内完成，操作本身总是取消
                    if (refreshCacheAndCheckFormulaIsEmpty() || formatFormulaExp()) {
                        args.setCancel(true);
                    }
                    break;
                case GRAMMAR_CHECK:
                    // A failed check has already shown its message; only a passing check shows the
                    // success notification.
                    if (refreshCacheAndCheckFormulaIsEmpty() || !checkExp()) {
                        args.setCancel(true);
                    } else {
                        this.getView().showSuccessNotification(
                                ResManager.loadKDString("语法校验成功。", "FormulaSettingEdit_1", "hrmp-hbp-formplugin"));
                    }
                    break;
                case SIMULATION_CALCULATE:
                    // An empty expression or one that fails to parse cancels here. When the
                    // operation goes on, afterDoOperation opens the simulation page.
                    if (refreshCacheAndCheckFormulaIsEmpty() || !checkExp()) {
                        args.setCancel(true);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception exception) {
            LOGGER.error("error_", exception);
        }
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        try {
            super.afterDoOperation(args);
            FormOperate operate = (FormOperate)args.getSource();
            switch (operate.getOperateKey()) {
                case "unsubmit":
                case "change":
                    // unsubmit and change make the editor writable again and show the check,
                    // format and operator controls.
                    setFormulaEditorReadOnly(false);
                    getView().setVisible(Boolean.TRUE, new String[] {BTN_GRAMMAR_CHECK, BTN_FORMAT, CONTROL_OPER_PANEL});
                    break;
                case "submit":
                case "confirmchange":
                    // The editor is locked only after a successful result, so a rejected submit
                    // leaves it editable.
                    if (args.getOperationResult().isSuccess()){
                        setFormulaEditorReadOnly(true);
                        getView().setVisible(Boolean.FALSE, new String[] {BTN_GRAMMAR_CHECK, BTN_FORMAT, CONTROL_OPER_PANEL});
                    }
                    break;
                case "refresh":
                    // 重置
                    Html html = this.getView().getControl(DESCHTML);
                    html.setConent(null);
                    setFormulaEditorValue(getShowFormulaByUniqueCodeExp());
                    break;
                case "new":
                    // 清空表达式
                    setFormulaEditorValue("");
                    break;
                case "simulation":
                    // Reached only when beforeDoOperation did not cancel the simulation operation.
                    showSimulationPage();
                    break;
                case VIEW_EXAMPLE:
                    // The example list opens in a new main tab.
                    FormShowParameter formShow = new FormShowParameter();
                    formShow.setFormId("hbp_formulaeglist");
                    formShow.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    formShow.setHasRight(true);
                    this.getView().showForm(formShow);
                    break;
                default:
                    break;
            }
        } catch (Exception exception) {
            LOGGER.error("error_", exception);
        }
    }

    private void showSimulationPage() {
        // Parses with the stored boid as the formula id. The parse result supplies the execute
        // code, the original code and the item maps used below.
        FormulaInfo formulaInfo = getFormulaParseService().parseFormula(getModel().getDataEntity(),
                (Long)getModel().getValue("boid"), this.getView());
        String executeCode = formulaInfo.getExecuteCode();
        String originalCode = formulaInfo.getOriginalCode();
        //检测是否包含嵌套的FOR循环（子分录）
        if(hasNestedForLoop(originalCode)) {
            String msg = ResManager.loadKDString("公式中引用的计算元素包含子分录字段，子分录暂不支持模拟运算。",
                    "FormulaSettingEdit_11", "hrmp-hbp-formplugin");
            getView().showTipNotification(msg);
            return;
        }
        Map<String, CalItem> calUniqueCodeKeyMap = formulaInfo.getCalUniqueCodeKeyMap();
        Map<String, CalItem> calForFuncUniqueCodeKeyMap = formulaInfo.getCalForFuncUniqueCodeKeyMap();
        // All item maps are merged into one keyed by unique code. For a repeated code, a later
        // putAll wins, so for-function, custom, output and value-change items replace earlier
        // entries with the same key.
        calUniqueCodeKeyMap.putAll(calForFuncUniqueCodeKeyMap);

        Map<String, CalItem> calCustomItemMap = formulaInfo.getCalCustomItemMap();
        calUniqueCodeKeyMap.putAll(calCustomItemMap);

        Map<String, CalItem> outputCalItemMap = formulaInfo.getOutputCalItemMap();
        calUniqueCodeKeyMap.putAll(outputCalItemMap);

        Map<String, CalItem> outputCustomCalItemMap = formulaInfo.getOutputCustomCalItemMap();
        calUniqueCodeKeyMap.putAll(outputCustomCalItemMap);

        Map<String, CalItem> calItemValueChangeMap = formulaInfo.getCalItemValueChangeMap();
        calUniqueCodeKeyMap.putAll(calItemValueChangeMap);

        List<CalItem> calItemList =
                calUniqueCodeKeyMap.entrySet().stream().map(entry -> entry.getValue()).collect(Collectors.toList());
        // With no items at all, the page is not opened and a tip is shown instead.
        if (calItemList.size() == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("没有可模拟的计算元素。", "FormulaSettingEdit_9", "hrmp-hbp-formplugin"));
            return;
        }

        // 对象数组不支持模拟运算
        List<String> errorItems = Lists.newArrayListWithCapacity(calItemList.size());
        calItemList.stream().forEach(item -> {
            if (item.getDataType() == DataTypeEnum.ARRAY_OBJECT) {
                errorItems.add(item.getItemCategory() + "[" + item.getName() + "]");
            }
        });
        if (!errorItems.isEmpty()) {
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("对象数组：%s，不支持模拟计算。", "FormulaSettingEdit_10", "hrmp-hbp-formplugin"),
                    errorItems.stream().collect(Collectors.joining())));
            return;
        }
        // 对象不支持模拟运算
        List<String> objectErrorItems = Lists.newArrayListWithCapacity(calItemList.size());
        calItemList.stream().forEach(item -> {
            if (item.getDataType() == DataTypeEnum.OBJECT) {
                objectErrorItems.add(item.getItemCategory() + "[" + item.getName() + "]");
            }
        });
        if (!objectErrorItems.isEmpty()) {
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("对象：%s，不支持模拟计算。", "FormulaSettingEdit_12", "hrmp-hbp-formplugin"),
                    objectErrorItems.stream().collect(Collectors.joining())));
            return;
        }

        // 处理动态对象数组
        ArrayList<CalItem> calItemsOfCommon = Lists.newArrayListWithExpectedSize(calItemList.size());
        Map<String, List<CalItem>> childCalItemsOfArr = Maps.newHashMapWithExpectedSize(calItemList.size());
        calItemList.stream().forEach(calItem -> {
            if (DataTypeEnum.ARRAY_DYNAMIC == calItem.getParentDataType() || DataTypeEnum.DYNAMIC_OBJECT == calItem.getParentDataType()) {
                if (executeCode.contains(calItem.getUniqueCode())) {
                    calItemsOfCommon.add(calItem);
                } else {
                    // getOrDefault followed by put builds the list for each parent; a new list is
                    // created the first time a parent id is seen.
                    List<CalItem> items = childCalItemsOfArr.getOrDefault(calItem.getParentId(), Lists.newArrayList());
                    items.add(calItem);
                    childCalItemsOfArr.put(calItem.getParentId(), items);
                }

            } else {
                calItemsOfCommon.add(calItem);
            }
        });
        // 把普通的环境计算元素值放在前面，数组动态取值的计算元素值放在后面
        ArrayList<DataTypeEnum> typeEnumArrayList = Lists.newArrayList(DataTypeEnum.ARRAY_STRING, DataTypeEnum.ARRAY_INT, DataTypeEnum.ARRAY_NUM, DataTypeEnum.ARRAY_BOOLEAN, DataTypeEnum.ARRAY_DATE, DataTypeEnum.DYNAMIC_OBJECT, DataTypeEnum.ARRAY_DYNAMIC);
        List<CalItem> calItemListStored = calItemsOfCommon.stream().sorted(Comparator.comparing(item -> {
            if (typeEnumArrayList.contains(item.getDataType())) {
                return 1;
            }
            return -1;
        })).collect(Collectors.toList());

        String formulaName = formulaInfo.getName();
        Set<String> fcUniqueCodeSet = formulaInfo.getFcUniqueCodeSet();
        // A null function set is replaced by an empty one, so the join below gives an empty
        // string.
        if (fcUniqueCodeSet == null) {
            fcUniqueCodeSet = Sets.newHashSet();
        }
        ResultItem resultItem = formulaInfo.getResultItem();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hbp_formulasimulation");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setHasRight(true);
        // Lists, maps and the result item are passed as JSON strings and the function codes as one
        // comma-joined string. ServiceAppId is copied from this page's own show parameter.
        formShowParameter.setCustomParam("calItemsOfCommon", SerializationUtils.toJsonString(calItemListStored));
        formShowParameter.setCustomParam("childCalItemsOfArr", SerializationUtils.toJsonString(childCalItemsOfArr));
        formShowParameter.setCustomParam("executeCode", executeCode);
        formShowParameter.setCustomParam("formulaId", getModel().getValue("id"));
        formShowParameter.setCustomParam("formulaName", formulaName);
        formShowParameter.setCustomParam("fcUniqueCodeSet", fcUniqueCodeSet.stream().collect(Collectors.joining(",")));
        formShowParameter.setCustomParam("resultItem", SerializationUtils.toJsonString(resultItem));
        formShowParameter.setCustomParam("ServiceAppId", this.getView().getFormShowParameter().getServiceAppId());
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void customEvent(CustomEventArgs eventArgs) {
        try {
            String key = eventArgs.getKey();
            String args = eventArgs.getEventArgs();
            // Only events from the formula editor are handled; their args carry the editor's
            // current text.
            if(FORMULAEDITOR.equals(key)){
                updateOriginalExp(args);
            }
        } catch (Exception exception) {
            LOGGER.error("error_", exception);
        }
    }

    /**
     *  获取结果项持久化对象编辑框
     *
     * @return 结果项持久化对象编辑
     */
    private Optional<FormulaResultItemEdit> createDynamicBaseDataEdit() {
        // With no view, no resultitem control, or a control that is already a
        // FormulaResultItemEdit, the result is an empty Optional and nothing is replaced.
        if (Objects.nonNull(this.getView())) {
            BasedataEdit resultItemControl = this.getView().getControl("resultitem");
            if (Objects.nonNull(resultItemControl) && !(resultItemControl instanceof FormulaResultItemEdit)) {
                // The replacement copies the view, model, display and search properties, layout
                // id, key and lock from the designed control.
                FormulaResultItemEdit resultItemEdit = new FormulaResultItemEdit();
                resultItemEdit.setView(resultItemControl.getView());
                resultItemEdit.setModel(resultItemControl.getModel());
                resultItemEdit.setDisplayProp(resultItemControl.getDisplayProp());
                resultItemEdit.setEditSearchProp(resultItemControl.getEditSearchProp());
                resultItemEdit.setLayoutId(resultItemControl.getLayoutId());
                resultItemEdit.setKey(resultItemControl.getKey());
                resultItemEdit.setLock(resultItemControl.getLock());

                return Optional.of(resultItemEdit);
            }
        }

        return Optional.empty();
    }

    /**
     * 初始化公式编辑器
     */
    private void initFormulaEditor(Map<String,Object> dataMap) {
        final CustomControl formulaeditor = this.getView().getControl(FORMULAEDITOR);
        final Map<String, Object> data = new HashMap<>(16);
        // The key entry is built from the cache map passed in, which afterBindData reads after the
        // trees have been cached.
        data.put("key", FormulaDataServiceHelper.getEditorKey(this.getView(),dataMap));
        String showValue = null;
        try {
            // If rebuilding the display expression throws, the error is logged with the entity's
            // primary key and the raw originalexp is shown instead.
            showValue = getShowFormulaByUniqueCodeExp();
        } catch (Exception e) {
            LOGGER.error(String.format(Locale.ROOT, "translate_lang_error_id_is_%1$s", this.getModel().getDataEntity().getPkValue()), e);
            showValue = getOriginalExp();
        }
        data.put("value", showValue);
        // nocursor makes the editor read-only in view status, the same value
        // setFormulaEditorReadOnly sends.
        if (FormulaViewServiceHelper.isViewStatus(this.getView())){
            data.put("readOnly", "nocursor");
        }
        data.put("method", "init");
        data.put("date", String.valueOf(System.currentTimeMillis()));
        formulaeditor.setData(data);
    }

    /**
     * 初始化函数树
     *
     * @param treeNodeCacheList treeNodeCacheList
     * @param isUpdateCache 是否更新函数缓存
     */
    protected void initFuncTree(List<TreeNodeItem> treeNodeCacheList, boolean isUpdateCache) {
        if (Objects.nonNull(treeNodeCacheList)) {
            FormulaSettingEdit.LOGGER.info("initFuncTree_size_is_{},isUpdateCache = {}", treeNodeCacheList.size(), isUpdateCache);
            // The function root is appended to the list passed in. When isUpdateCache is true,
            // that same list is written to the cache with the root included.
            treeNodeCacheList.add(FormulaTreeNodeUtils.getFunctionRootItem());
            FormulaTreeNodeUtils.loadTreeNodeItemList(treeNodeCacheList).ifPresent(treeNodes -> {
                TreeView treeView = getView().getControl(FUNCTREE);
                // Node FC is removed before the loaded nodes are added. The data grade root in the
                // same tree is handled separately by initDataGradeTree.
                treeView.deleteNode("FC");
                treeView.addNodes(treeNodes);
            });
            if (isUpdateCache) {
                Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(3);
                Set<String> itemCategorySet = new HashSet<>(FormulaCacheUtils.getListBaseValueFromFormulaPageCache(getView(),
                        "formula_item_category_set_cache_key", String.class));
                tempMap.put("formula_fuc_tree_node_cache_key", treeNodeCacheList);
                tempMap.put("formula_fuc_map_cache_key", FormulaUtils.itemListToMap(treeNodeCacheList));

                itemCategorySet.addAll(FormulaUtils.getItemCategorySet(treeNodeCacheList));
                tempMap.put("formula_item_category_set_cache_key", itemCategorySet);
                updateFormulaAllCacheMap(tempMap);
                refreshFormulaEdit();
            }
        }
    }

    /**
     * Sends a cache key to its tree builder; unknown or null keys do nothing. False is passed
     * because each cache getter already wrote its entry when it loaded fresh items.
     */
    public void initTree(String key) {

        if (Objects.isNull(key)) {
            return;
        }
        switch (key) {
            case "formula_fuc_tree_node_cache_key":
                this.initFuncTree(this.getFunctionTreeNodeCache(), false);
                break;
            case "formula_cal_item_tree_node_cache_key":
                initItemTree(this.getCalItemTreeNodeCache(), false);
                break;
            case "formula_data_grade_tree_node_cache_key":
                initDataGradeTree(this.getDataGradeItemTreeNodeCache(), false);
                break;
            default:
                break;
        }
    }

    /**
     * 添加公式或函数到编辑器
     *
     * @param key
     */
    private void addOperationToEditor(String key) {
        CustomControl formulaEditor = (CustomControl) this.getView().getControl(FORMULAEDITOR);
        Map<String, String> data = new HashMap<String, String>(16);
        data.put("method", "insertValue");
        String value = FormulaOperatorUtils.getOperatorValue(key);
        // The IF button inserts the whole IF, THEN, ELSE, ENDIF skeleton on separate lines, and
        // the FOR button inserts FOR, THEN, ENDFOR; each keyword is followed by a space before the
        // line break.
        if (FormulaKeyEnum.IF.getAlias().equals(value)) {
            value = FormulaKeyEnum.IF.getAlias() + " \n" + FormulaKeyEnum.THEN.getAlias() + " \n"
                    + FormulaKeyEnum.ELSE.getAlias() + " \n" + FormulaKeyEnum.ENDIF.getAlias();
        }
        if (FormulaKeyEnum.FOR.getAlias().equals(value)) {
            value = FormulaKeyEnum.FOR.getAlias() + " \n" + FormulaKeyEnum.THEN.getAlias() + " \n"
                    + FormulaKeyEnum.ENDFOR.getAlias();
        }
        // Keyword-like keys are padded with a space on both sides so they do not run into nearby
        // text. condition_result also gets a trailing equals sign, giving " X = " for an operator
        // text X.
        if (key.startsWith("condition_") || key.startsWith("complex_") || key.startsWith("type_")) {
            value = " " + value + " ";
            if (HRStringUtils.equals(key, "condition_result")) {
                value = value + "= ";
            }
        }
        // op_ keys get only a trailing space.
        if (key.startsWith("op_")) {
            value = value + " ";
        }
        data.put("value", value);
        data.put("date", String.valueOf(System.currentTimeMillis()));
        formulaEditor.setData(data);
    }

    /**
     * 设置公式编辑器控件只读
     * @param readOnly
     */
    @ExcludeFromJacocoGeneratedReport
    private void setFormulaEditorReadOnly(boolean readOnly) {
        CustomControl formulaEditor = (CustomControl) this.getView().getControl(FORMULAEDITOR);
        Map<String, Object> data = new HashMap<>(3);
        data.put("method", "setReadOnly");
        if (readOnly) {
            // Read-only is sent as the string nocursor, while writable is sent as the boolean
            // false.
            data.put("readOnly", "nocursor");
        } else {
            data.put("readOnly", false);
        }
        data.put("date", String.valueOf(System.currentTimeMillis()));
        formulaEditor.setData(data);
    }

    /**
     *  更新公式表达式
     * @param args 公式表达式
     */
    private void updateOriginalExp(String args) {
        // The model is written only when the text differs, so an editor event with unchanged text
        // causes no change.
        String originalExp = (String)this.getModel().getValue("originalexp");
        if (!HRStringUtils.equals(originalExp, args)) {
            this.getModel().setValue("originalexp",args);
        }
    }

    /**
     * 是否存在嵌套的FOR循环
     */
    public boolean hasNestedForLoop(String content) {
        // Null or empty text has no loops and returns false.
        if(content == null || content.isEmpty()) {
            return false;
        }

        // 统一转换为大写处理（不区分大小写
        String upperContent = content.toUpperCase();
        int currentLevel = 0;
        int pos = 0;

        // Counts FOR nesting depth over the upper-cased text and returns true as soon as the depth
        // reaches 2. Example: FOR a THEN FOR b THEN ENDFOR ENDFOR finds FOR at 0 (depth 1) and FOR
        // at 11 (depth 2), so it returns true; FOR a ENDFOR FOR b ENDFOR goes 1, 0, 1, 0 and
        // returns false.
        while(pos < upperContent.length()) {
            // Both keywords are searched from the same position, and the earlier match wins. The
            // FOR inside ENDFOR never matches, because the D before it is not whitespace.
            int forIndex = findKeyword(upperContent, "FOR", pos);
            int endForIndex = findKeyword(upperContent, "ENDFOR", pos);

            // 如果没有更多关键字
            if(forIndex == -1 && endForIndex == -1) {
                break;
            }

            // 处理FOR关键字
            if(forIndex != -1 && (endForIndex == -1 || forIndex < endForIndex)) {
                currentLevel++;
                if(currentLevel >= 2) {
                    return true;
                }
                // pos moves past the matched keyword, so the next search starts after it.
                pos = forIndex + 3; // 跳过FOR
            }
            // 处理ENDFOR关键字
            else {
                // An ENDFOR with no open FOR is ignored, so the depth never goes below zero.
                if(currentLevel > 0) {
                    currentLevel--;
                }
                pos = endForIndex + 6; // 跳过ENDFOR
            }
        }
        return false;
    }

    // 关键字查找方法（确保是完整的关键字）
    private int findKeyword(String content, String keyword, int startPos) {
        // Returns the first index at or after startPos where the keyword stands alone between
        // whitespace or the ends of the text. A match joined to other characters, as in FORX or
        // (FOR, is skipped by retrying one position later; -1 means no match.
        int pos = startPos;

        while(pos < content.length()) {
            int index = content.indexOf(keyword, pos);
            if(index == -1) {
                return -1;
            }

            // 检查关键字前面是否是空格或字符串开头
            boolean validPrefix = (index == 0) ||
                    Character.isWhitespace(content.charAt(index - 1));

            // 检查关键字后面是否是空格或字符串结尾
            int afterIndex = index + keyword.length();
            boolean validSuffix = (afterIndex >= content.length()) ||
                    Character.isWhitespace(content.charAt(afterIndex));

            if(validPrefix && validSuffix) {
                return index;
            }

            pos = index + 1;
        }
        return -1;
    }

    /**
     * 校验
     * @return boolean
     */
    private boolean checkExp() {
        FormulaParseService formulaParse = getFormulaParseService();
        try {
            // Parses with formula id 0, so checking never needs a generated id; any parse error
            // becomes a tip notification and a false result.
            formulaParse.parseFormula(getModel().getDataEntity(), 0L, getView());
            return true;
        } catch (KDBizException kdBizException) {
            LOGGER.error("checkExp_error:", kdBizException);
            String msg = kdBizException.getMessage();
            if (msg == null) {
                // A business exception without a message falls back to the generic syntax-error
                // text, which every other exception also uses.
                msg = ResManager.loadKDString("公式语法不正确。", "FormulaSettingEdit_2", "hrmp-hbp-formplugin");
            }
            this.getView().showTipNotification(msg);
            return false;
        } catch (Exception e1) {
            LOGGER.error("checkExp_error:", e1);
            String msg = ResManager.loadKDString("公式语法不正确。", "FormulaSettingEdit_2", "hrmp-hbp-formplugin");
            getView().showTipNotification(msg);
            return false;
        }

    }

    /**
     * 保存前校验和解析公式
     * @return  boolean
     */
    @ExcludeFromJacocoGeneratedReport
    protected boolean checkAndParseExpBeforeSave() {
        // Starts as true and turns false in either catch branch.
        boolean checkSuccess = true;
        FormulaParseService formulaParse = getFormulaParseService();
        try {
            long formulaId =  0L;
            // boid 0 means there is no business id yet: a new long id for hbp_formulatpl is
            // generated, written to the model's id field and used as the formula id; otherwise
            // boid is used. The generated id stays in the model even if parsing then fails.
            long boId = (Long)this.getModel().getValue("boid");
            if (boId == 0L) {
                long id = ORM.create().genLongId("hbp_formulatpl");
                getModel().setValue("id", id);
                formulaId = id;
            } else {
                formulaId = boId;
            }
            FormulaInfo formulaInfo = formulaParse.parseFormula(getModel().getDataEntity(), formulaId, this.getView());

            // Only a successful parse reaches this point, so the derived fields are never written
            // from a failed parse.
            this.setFormulaSaveValue(formulaInfo);
        } catch (KDBizException kdBizException) {
            LOGGER.error("checkExp_error:", kdBizException);
            String msg = kdBizException.getMessage();
            if (msg == null) {
                msg = ResManager.loadKDString("公式语法不正确。", "FormulaSettingEdit_2", "hrmp-hbp-formplugin");
            }
            // Errors go through showErrorMsg, which subclasses can override; checkExp shows its
            // tips directly instead.
            this.showErrorMsg(msg);
            checkSuccess = false;
        } catch (Exception e1) {
            LOGGER.error("checkExp_error:", e1);
            String msg = ResManager.loadKDString("公式语法不正确。", "FormulaSettingEdit_2", "hrmp-hbp-formplugin");
            this.showErrorMsg(msg);
            checkSuccess = false;
        }
        return checkSuccess;
    }

    /**
     *  保存前设置对应model的其他字段
     *
     * @param formulaInfo 公式信息
     */
    @ExcludeFromJacocoGeneratedReport
    private void setFormulaSaveValue(FormulaInfo formulaInfo) {
        // All writes run between beginInit and endInit, so they happen in the model's init mode
        // rather than as ordinary edits.
        this.getModel().beginInit();
        try {
            // executeexp, uniquecodeexp and originalexp all come from the parse result, so the stored
            // original code is the parser's version, not the raw editor text.
            this.getModel().setValue("executeexp", formulaInfo.getExecuteCode());
            this.getModel().setValue("uniquecodeexp", formulaInfo.getUniqueKeyCode());
            this.getModel().setValue("originalexp", formulaInfo.getOriginalCode());
            this.getModel().setValue("isdraft", Boolean.FALSE);
            // Each dependency field holds comma-joined unique codes; the calculation-item fields use
            // the keys of the parse result's maps.
            this.getModel().setValue("dependentfunc", FormulaListUtils.join(formulaInfo.getFcUniqueCodeSet(), ","));
            this.getModel().setValue("dependentcalitem",
                    FormulaListUtils.join(formulaInfo.getCalUniqueCodeKeyMap().keySet(), ","));
            this.getModel().setValue("dependentcustitem", FormulaListUtils.join(formulaInfo.getCalCustomUniqueCodeSet(), ","));
            this.getModel().setValue("dependentcalitemforfunc",
                    FormulaListUtils.join(formulaInfo.getCalForFuncUniqueCodeKeyMap().keySet(), ","));
            this.getModel().setValue("dependentcalitemfordg",
                    FormulaListUtils.join(formulaInfo.getCalForDataGradeUniqueCodeKeyMap().keySet(), ","));
            this.getModel().setValue("dependentdatagrade",
                    FormulaListUtils.join(formulaInfo.getDataGradeUniqueCodeSet(), ","));
            this.getModel().setValue("dependentbasedata", FormulaListUtils.join(formulaInfo.getBaseDataUniqueCodeSet(), ","));
            this.getModel().setValue("dependentenum", FormulaListUtils.join(formulaInfo.getEnumUniqueCodeSet(), ","));
            // resultitemid is copied from the selected base data only when one is set; beforeBindData
            // reads it back to refill resultitem.
            DynamicObject rsItem = (DynamicObject) this.getModel().getValue("resultitem");
            if (rsItem!=null){
                this.getModel().setValue("resultitemid", rsItem.get("id"));
            }
            // getResultItem must be non-null here; otherwise the exception is caught in
            // checkAndParseExpBeforeSave and the save is stopped with the generic syntax message.
            this.getModel().setValue("resultitemcategory", formulaInfo.getResultItem().getItemCategory());
            this.getModel().setValue("resultitemuniquecode", formulaInfo.getResultItem().getUniqueCode());
            this.getModel().setValue("resultitemdatatype", formulaInfo.getResultItem().getDataType().name());
            this.getModel().setValue("resultitemdatalength", formulaInfo.getResultItem().getDataLength());
            this.getModel().setValue("resultitemscale", formulaInfo.getResultItem().getScale());
            // exportitem joins the codes of both output maps, and a code present in both is listed
            // once.
            Set<String> outputItemCodeSet = Sets.newHashSetWithExpectedSize(16);
            outputItemCodeSet.addAll(formulaInfo.getOutputCalItemMap().keySet());
            outputItemCodeSet.addAll(formulaInfo.getOutputCustomCalItemMap().keySet());
            this.getModel().setValue("exportitem", FormulaListUtils.join(outputItemCodeSet, ","));
        } finally {
            this.getModel().endInit();
        }
        // The hook runs only after endInit.
        afterSettingParseModelValue(formulaInfo);
    }

    /**
     * 格式化
     */
    private boolean formatFormulaExp() {
        try {
            // Formats the current originalexp and sends the result to the editor with setValue.
            String formulaInfo = FormulaFormatService.formatFormulaExp(getOriginalExp(), this.getView());
            setFormulaEditorValue(formulaInfo);
            // 显示消息 格式化完成
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("公式格式化成功。", "FormulaSettingEdit_4", "hrmp-hbp-formplugin"));

        } catch (Exception e1) {
            LOGGER.error("formatFormulaExp_error:", e1);
            // On failure the exception message is shown as a tip, and true is still returned.
            this.getView().showTipNotification(e1.getMessage());
        }
        return true;
    }

    /**
     *  打开公式示例页面
     *
     * @param formId formId
     * @param type 展示类型
     * @param args 参数
     */
    private void openFormulaExamplePage(String formId, ShowType type, String args) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(type);
        showParameter.setCustomParam("content", args);
        // The editor key set is built with a null data map here, while initFormulaEditor and
        // refreshFormulaEdit pass the cached map.
        showParameter.setCustomParam("keys", FormulaDataServiceHelper.getEditorKey(this.getView(), null));
        this.getView().showForm(showParameter);
    }

    /**
     * 把当前对象转为ResultItem
     *
     * @param obj obj
     * @return optional<ResultItem>
     */
    private static Optional<ResultItem> convertObjToResultItem(Object obj) {
        // A Map is converted to ResultItem and a ResultItem is used directly; null or any other
        // type gives an empty Optional, and that entry is skipped by initResultItemCache.
        if (Objects.nonNull(obj)) {
            ResultItem nodeItem = null;
            if (obj instanceof Map) {
                nodeItem = (ResultItem) FormulaUtils.convertMapToObject((Map) obj, ResultItem.class);
            }
            if (obj instanceof ResultItem) {
                nodeItem = (ResultItem) obj;
            }
            return Optional.ofNullable(nodeItem);
        } else {
            return Optional.empty();
        }
    }

    /**
     * 获取公式全部相关缓存
     *
     * @return Map<String, Object>
     */
    private Map<String, Object> getFormulaAllCacheMap() {
        // All formula caches live in one map under hbp_formula_cache_key. A missing entry yields a
        // new empty map, which callers fill and store back.
        Map<String, Object> cacheMap =
                (Map<String, Object>)FormulaCacheUtils.getValueFromPageCache(getView(), "hbp_formula_cache_key", Map.class);
        if (Objects.isNull(cacheMap)) {
            cacheMap = new HashMap<>(16);
        }
        return cacheMap;
    }

    /**
     * 更新公式全部缓存
     *
     * @param updateMap updateMap
     */
    public void updateFormulaAllCacheMap(Map<String, Object> updateMap) {
        // A distributed lock named after the page id serialises the read, merge and write, so two
        // merges on the same page cannot drop each other's keys; try-with-resources releases it.
        // Keys in updateMap replace existing ones.
        try (DLock lock = DLock.create("HRMP_HBP_FORMULA_" + this.getView().getPageId())) {
            lock.lock();
            Map<String, Object> allCacheMap = getFormulaAllCacheMap();
            allCacheMap.putAll(updateMap);
            FormulaCacheUtils.putValueIntoPageCache(getView(), "hbp_formula_cache_key", allCacheMap);
        }
    }

    /**
     * 获取结果项缓存
     *
     * @return 结果项列表
     */
    private List<ResultItem> getResultItemCache() {
        // On a cache miss, the subclass list is loaded. Items for which
        // ResultItem.checkValueIsNull throws are dropped, and the rest are sorted by unique code
        // before being stored under the map key and the list key.
        List<ResultItem> resultItemCache = FormulaCacheUtils.getListCustValueFromFormulaPageCache(getView(),
                "formula_result_item_list_cache_key", ResultItem.class);
        if (resultItemCache.isEmpty()) {
            Map<String, Object> tempMap = new HashMap<>(2);
            this.getResultItemList().ifPresent(resultItemList -> {
                if (!CollectionUtils.isEmpty(resultItemList)) {
                    BasedataEdit control = getView().getControl("resultitem");
                    String resultItemPropertyName = control.getProperty().getDisplayName().getLocaleValue();
                    List<TreeNodeItem> sortList =
                            resultItemList.stream()
                                    .filter(item -> {
                                        try {
                                            ResultItem.checkValueIsNull(item, resultItemPropertyName);
                                            return true;
                                        } catch (Exception exception) {
                                            return false;
                                        }
                                    })
                                    .sorted(Comparator.comparing(Item::getUniqueCode))
                                    .collect(Collectors.toList());
                    tempMap.put("formula_result_item_map_cache_key", FormulaUtils.itemListToMap(sortList));
                    tempMap.put("formula_result_item_list_cache_key", sortList);
                    // The returned list receives the full list from getResultItemList, not the
                    // filtered and sorted one that was cached.
                    resultItemCache.addAll(resultItemList);
                }
            });
            // The merge runs even when nothing was loaded; the map is then written back with its
            // keys unchanged.
            this.updateFormulaAllCacheMap(tempMap);
        }
        return resultItemCache;
    }

    /**
     * 获取函数树节点缓存
     *
     * @return 函数树节点列表
     */
    private List<TreeNodeItem> getFunctionTreeNodeCache() {
        List<TreeNodeItem> functionNodeCache = FormulaCacheUtils.getListCustValueFromFormulaPageCache(getView(),
                "formula_fuc_tree_node_cache_key", TreeNodeItem.class);
        if (functionNodeCache.isEmpty()) {
            Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(3);
            Set<String> itemCategorySet = new HashSet<>(FormulaCacheUtils.getListBaseValueFromFormulaPageCache(getView(),
                    "formula_item_category_set_cache_key", String.class));
            // FC is always added as a category, even when no functions come back.
            itemCategorySet.add("FC");
            // Functions are looked up by the business app number from the form config, together
            // with the two extension hooks.
            String bizAppNumber = this.getView().getFormShowParameter().getFormConfig().getBizAppNumber();
            FormulaDataServiceHelper.getFuncList(bizAppNumber, getExtFuncTypeNumbers(), getExtFuncTypeNames()).ifPresent(funcList -> {
                if (!CollectionUtils.isEmpty(funcList)) {
                    // Functions with an empty unique code or the code 0 are dropped before
                    // caching, the same filter the other item loaders use.
                    funcList = funcList.stream()
                            .filter(item -> HRStringUtils.isNotEmpty(item.getUniqueCode()) && !"0".equals(item.getUniqueCode()))
                            .collect(Collectors.toList());
                    tempMap.put("formula_fuc_tree_node_cache_key", funcList);
                    tempMap.put("formula_fuc_map_cache_key", FormulaUtils.itemListToMap(funcList));
                    itemCategorySet.addAll(FormulaUtils.getItemCategorySet(funcList));
                    functionNodeCache.addAll(funcList);
                }
            });
            tempMap.put("formula_item_category_set_cache_key", itemCategorySet);
            updateFormulaAllCacheMap(tempMap);
        }
        return functionNodeCache;
    }

    /**
     * 获取计算项树节点缓存
     *
     * @return 计算项树节点列表
     */
    public List<TreeNodeItem> getCalItemTreeNodeCache() {
        List<TreeNodeItem> calItemNodeCache = FormulaCacheUtils.getListCustValueFromFormulaPageCache(getView(),
                "formula_cal_item_tree_node_cache_key", TreeNodeItem.class);
        // Same load-on-miss pattern as for functions, plus the map of CalItems keyed by id, where
        // a repeated id keeps the first item.
        if (calItemNodeCache.isEmpty()) {
            Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(3);
            Set<String> itemCategorySet = new HashSet<>(FormulaCacheUtils.getListBaseValueFromFormulaPageCache(getView(),
                    "formula_item_category_set_cache_key", String.class));
            this.getTreeNodeItemList().ifPresent(itemList -> {
                if (!CollectionUtils.isEmpty(itemList)) {
                    itemList = itemList.stream()
                            .filter(item -> HRStringUtils.isNotEmpty(item.getUniqueCode()) && !"0".equals(item.getUniqueCode()))
                            .collect(Collectors.toList());
                    tempMap.put("formula_cal_item_tree_node_cache_key", itemList);
                    tempMap.put("formula_cal_item_map_cache_key", FormulaUtils.itemListToMap(itemList));
                    tempMap.put("formula_cal_item_node_id_cache_key", itemList.stream().filter(item -> item instanceof CalItem)
                            .collect(Collectors.toMap(Item::getId, item -> item, (k1, k2) -> k1)));
                    itemCategorySet.addAll(FormulaUtils.getItemCategorySet(itemList));
                    calItemNodeCache.addAll(itemList);
                }
            });
            tempMap.put("formula_item_category_set_cache_key", itemCategorySet);
            this.updateFormulaAllCacheMap(tempMap);
        }
        return calItemNodeCache;
    }

    /**
     * 获取数据权限树节点缓存
     *
     * @return 数据权限树节点列表
     */
    private List<TreeNodeItem> getDataGradeItemTreeNodeCache() {
        List<TreeNodeItem> dataGradeItemNodeCache = FormulaCacheUtils.getListCustValueFromFormulaPageCache(getView(),
                "formula_data_grade_tree_node_cache_key", TreeNodeItem.class);
        if (dataGradeItemNodeCache.isEmpty()) {
            Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(3);
            Set<String> itemCategorySet = new HashSet<>(FormulaCacheUtils.getListBaseValueFromFormulaPageCache(getView(),
                    "formula_item_category_set_cache_key", String.class));
            // DG is always added as a category, even when there are no data grade items.
            itemCategorySet.add("DG");
            this.getDataGradeItemList().ifPresent(dataGradeItemList -> {
                if (!dataGradeItemList.isEmpty()) {
                    dataGradeItemList = dataGradeItemList.stream()
                            .filter(item -> HRStringUtils.isNotEmpty(item.getUniqueCode()) && !"0".equals(item.getUniqueCode()))
                            .collect(Collectors.toList());
                    tempMap.put("formula_data_grade_map_cache_key", FormulaUtils.itemListToMap(dataGradeItemList));
                    tempMap.put("formula_data_grade_tree_node_cache_key", dataGradeItemList);
                    dataGradeItemNodeCache.addAll(dataGradeItemList);
                    itemCategorySet.addAll(FormulaUtils.getItemCategorySet(dataGradeItemList));
                }
            });
            tempMap.put("formula_item_category_set_cache_key", itemCategorySet);
            updateFormulaAllCacheMap(tempMap);
        }
        return dataGradeItemNodeCache;
    }

    /**
     * 刷新公式编辑器 包含了对页面缓存获取最新的值
     */
    private void refreshFormulaEdit() {
        CustomControl formulaEditor = this.getView().getControl(FORMULAEDITOR);
        Map<String, Object> data = new HashMap<>(16);
        // refreshKey sends only a new key set built from the current cache map; no value is sent.
        data.put("method", "refreshKey");
        data.put("key", FormulaDataServiceHelper.getEditorKey(this.getView(),getFormulaAllCacheMap()));
        data.put("date", String.valueOf(System.currentTimeMillis()));
        formulaEditor.setData(data);
    }

    /**
     * 刷新页面缓存和检查公式规则是否为空
     *
     * @return boolean
     */
    protected boolean refreshCacheAndCheckFormulaIsEmpty() {
        // getOriginalExp runs updateCache first. An empty expression shows an error through
        // showErrorMsg and returns true, which tells the caller to stop.
        boolean checkIsFail = false;

        if (HRStringUtils.isEmpty(getOriginalExp())) {
            this.showErrorMsg(ResManager.loadKDString("没有维护公式配置。", "FormulaSettingEdit_0", "hrmp-hbp-formplugin"));
            checkIsFail = true;
        }

        return checkIsFail;
    }

    /**
     * 获取数据权限树层次根节点
     *
     * @return
     */
    protected TreeNodeItem getDataGradeRootItem() {
        // Hook for the data grade root; initDataGradeTree deletes the node with this item's id
        // before adding the tree again.
        return FormulaTreeNodeUtils.getDataGradeRootItem();
    }

    @ExcludeFromJacocoGeneratedReport
    private void putIntoUniqueCodeDisplayNameMap(Map<String, String> uniqueCodeDisplayNameMap, Collection<? extends Item> items) {
        // Maps each item's unique code to FormulaUtils.getItemMapKey of its category and name. A
        // later item with the same code overwrites the earlier one, and a null map leaves
        // everything unchanged.
        if (uniqueCodeDisplayNameMap == null) {
            return;
        }
        for (Item item : items) {
            uniqueCodeDisplayNameMap.put(item.getUniqueCode(),
                    FormulaUtils.getItemMapKey(item.getItemCategory(), item.getName()));
        }
    }

    protected void showErrorMsg(String errorMsg) {
        // Shows a tip notification; subclasses can override it to present save and emptiness
        // errors another way.
        getView().showTipNotification(errorMsg);
    }
}
