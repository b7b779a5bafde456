/*
 * Static helpers for organisation trees. They find a node by id in an already loaded TreeNode
 * tree, walk its parent links upward, turn query rows into search nodes and sort rows by an
 * order-by string. They also slice structure long numbers (level numbers joined by "!") into the
 * numbers below a node, or into their shared leading levels. Each long-number helper treats a
 * number as lying below a node only when it starts with that node's long number plus "!", so
 * matches always end on whole levels.
 */
package kd.hr.hbp.business.servicehelper.org.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.org.TreeTemplateHelper;
import kd.hr.hbp.common.constants.org.OrgTreeSearchParam;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;

/**
 * 组织树工具：树节点查找、结构长编码（以!分隔的各级结构编码）解析
 *
 */
public final class OrgTreeUtils {

    /**
     * Also passed to String.split as a regex, which works only because "!" has no special meaning
     * there.
     */
    private static final String SPLIT = "!";

    private OrgTreeUtils() {
    }

    /**
     * 在以root为根的树中查找指定ID的节点（任意层级），找不到时返回null
     */
    public static TreeNode getNode(TreeNode root, Object id) {
        // A null id returns null rather than matching a node whose id is null.
        if (root == null || id == null) {
            return null;
        }
        // Ids are compared as strings, so a Long 100 matches a node whose id is "100".
        if (String.valueOf(id).equals(root.getId())) {
            return root;
        }
        // Depth-first search in child order: the first match wins, and recursion depth equals tree
        // depth.
        if (root.getChildren() != null) {
            for (TreeNode child : root.getChildren()) {
                TreeNode node = getNode(child, id);
                if (node != null) {
                    return node;
                }
            }
        }
        return null;
    }

    /**
     * 按排序字段（如"structlongnumber, name desc"）就地排序，集合或排序为空时不处理
     */
    public static void sortDynColsOrderBys(DynamicObjectCollection dynCol, String orderBys) {
        // With null or blank input the collection is left exactly as it was.
        if (dynCol == null || orderBys == null || orderBys.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> comparator = null;
        for (String orderBy : orderBys.split(",")) {
            // Each clause is "field [desc]": any other second word, such as asc, keeps ascending
            // order, and further words are ignored; "structlongnumber, name desc" sorts by
            // structlongnumber ascending, then by name descending.
            String[] parts = orderBy.trim().split("\\s+");
            String field = parts[0];
            Comparator<DynamicObject> fieldComparator = (a, b) -> compare(a.get(field), b.get(field));
            if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                fieldComparator = fieldComparator.reversed();
            }
            // The first clause is the primary key, and each later clause only breaks ties left by
            // the earlier ones.
            comparator = comparator == null ? fieldComparator : comparator.thenComparing(fieldComparator);
        }
        dynCol.sort(comparator);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /**
     * 查询结果转为搜索用的树节点（父节点取parentProperty）
     */
    public static List<TreeNode> buildSearchTreeNodeList(DynamicObjectCollection dynCol, String parentProperty) {
        // Never returns null; a null collection gives an empty list.
        List<TreeNode> treeNodes = new ArrayList<>();
        if (dynCol == null) {
            return treeNodes;
        }
        for (DynamicObject dyn : dynCol) {
            // The parent id comes from the caller's column, while id, name, structlongnumber,
            // isleaf and boid are fixed column names that the rows must contain.
            TreeNode treeNode = new TreeNode(dyn.getString(parentProperty), dyn.getString("id"), dyn.getString("name"));
            treeNode.setLongNumber(dyn.getString("structlongnumber"));
            treeNode.setLeaf(dyn.getBoolean("isleaf"));
            treeNode.setData(dyn.getString("boid"));
            treeNodes.add(treeNode);
        }
        return treeNodes;
    }

    /**
     * 收集已加载树中该节点及其各级父节点的ID（由近及远），供调用方倒序展开
     */
    public static void expandParentNode(OrgTreeSearchParam searchParam, String nodeId, Set<String> loopController,
                                        List<String> expandIds, int depth) {
        // Each step searches again from the root. Recursion stops when the id is not in the loaded
        // tree, past depth 20 (at most 21 ids from depth 0), or when the id was already visited,
        // which breaks cycles; for C under B under root A it adds C, B, A.
        TreeNode node = getNode(searchParam.getRootNode(), nodeId);
        if (node == null || depth > 20 || !loopController.add(nodeId)) {
            return;
        }
        expandIds.add(nodeId);
        expandParentNode(searchParam, node.getParentid(), loopController, expandIds, depth + 1);
    }

    /**
     * 当前节点以下、通向各长编码的结构编码：取当前长编码之后的layerCount级（为空时取直接下级），
     * includeCurrent为true时含当前节点自身的结构编码
     */
    public static List<String> getMultiLayerSubStructNumber(String currentStructLongNumber, List<String> structLongNumbers,
                                                            boolean includeCurrent, Integer layerCount) {
        // LinkedHashSet drops duplicates and keeps first-seen order, so a shared upper level
        // appears once.
        Set<String> structNumbers = new LinkedHashSet<>();
        if (currentStructLongNumber == null || structLongNumbers == null) {
            return new ArrayList<>(structNumbers);
        }
        if (includeCurrent) {
            structNumbers.add(lastStructNumber(currentStructLongNumber));
        }
        // Null, zero or negative layerCount all mean one level.
        int layers = layerCount == null || layerCount < 1 ? 1 : layerCount;
        // The trailing "!" excludes the current long number itself and siblings with a longer
        // code, since "01!0102" does not start with "01!01!".
        String prefix = currentStructLongNumber + SPLIT;
        for (String structLongNumber : structLongNumbers) {
            if (structLongNumber == null || !structLongNumber.startsWith(prefix)) {
                continue;
            }
            // With current "01!02", layerCount 2 and "01!02!03!04!05", the method adds "03" and
            // "04"; with includeCurrent, "02" is added before them.
            String[] subNumbers = structLongNumber.substring(prefix.length()).split(SPLIT);
            for (int i = 0; i < subNumbers.length && i < layers; i++) {
                structNumbers.add(subNumbers[i]);
            }
        }
        return new ArrayList<>(structNumbers);
    }

    /**
     * 历史组织树：按权限（含下级）查出有权的长编码，再取当前节点以下的结构编码
     */
    public static List<String> getMultiLayerSubStructNumberForHis(String currentStructLongNumber, AuthorizedOrgResultWithSub permissionModel,
                                                                  boolean includeCurrent, Integer layerCount, String entityName, QFilter treeFilter) {
        // Long numbers come from TreeTemplateHelper using the permission model, entity, filter and
        // "adminorg.boid"; the slicing then follows getMultiLayerSubStructNumber.
        List<String> structLongNumbers = TreeTemplateHelper.getPermissionStructLongNumbersWithSub(permissionModel, entityName,
                treeFilter, "adminorg.boid", null);
        return getMultiLayerSubStructNumber(currentStructLongNumber, structLongNumbers, includeCurrent, layerCount);
    }

    /**
     * node是否已作为parent的子节点加载
     */
    public static boolean isChildNode(TreeNode parent, TreeNode node) {
        if (parent == null || node == null || parent.getChildren() == null) {
            return false;
        }
        // Only direct children are checked, not deeper descendants, and matching is by id, not
        // object identity.
        return parent.getChildren().stream().anyMatch(child -> child.getId().equals(node.getId()));
    }

    /**
     * 追加queryDateCount个查询日期参数
     */
    public static void setParamQueryDate(Date queryDate, List<Object> paramList, int queryDateCount) {
        // Adds the same date queryDateCount times; zero or a negative count adds nothing.
        for (int i = 0; i < queryDateCount; i++) {
            paramList.add(queryDate);
        }
    }

    /**
     * 各长编码按级的公共前缀，没有时为空串
     */
    public static String getCommonPrefixStructLongNumber(List<String> structLongNumbers) {
        if (structLongNumbers == null || structLongNumbers.isEmpty()) {
            return "";
        }
        // Starts from the first number's levels and shrinks the kept length for each entry; for
        // "01!02!03", "01!02!04", "01!05" the length goes 3, 2, 1, giving "01". Whole levels only:
        // "01!0203" and "01!02" share just "01".
        String[] common = structLongNumbers.get(0).split(SPLIT);
        int length = common.length;
        for (String structLongNumber : structLongNumbers) {
            String[] numbers = structLongNumber.split(SPLIT);
            int i = 0;
            while (i < length && i < numbers.length && common[i].equals(numbers[i])) {
                i++;
            }
            length = i;
        }
        return String.join(SPLIT, java.util.Arrays.copyOf(common, length));
    }

    /**
     * 追加“AND 列 IN (?,...)”，个数为0时不追加
     */
    public static void assemblyStructNumberSql(StringBuilder sql, String column, int count) {
        // A count of zero or less leaves the SQL unchanged; a count of 3 appends " AND col IN
        // (?,?,?) " with the column text as given.
        if (count <= 0) {
            return;
        }
        sql.append(" AND ").append(column).append(" IN (");
        for (int i = 0; i < count; i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        sql.append(") ");
    }

    /**
     * 根节点以下、通向各长编码的全部结构编码，includeRoot为true时含根节点自身的结构编码
     */
    public static List<String> getAllSubStructNumbers(String rootStructLongNumber, List<String> structLongNumbers, boolean includeRoot) {
        // Unlike the layered variant, this keeps every level below the root: root "01" with
        // "01!02!03" and "01!02!04" gives 02, 03, 04, with 01 first when includeRoot is set.
        Set<String> structNumbers = new LinkedHashSet<>();
        if (rootStructLongNumber == null || structLongNumbers == null) {
            return new ArrayList<>(structNumbers);
        }
        if (includeRoot) {
            structNumbers.add(lastStructNumber(rootStructLongNumber));
        }
        String prefix = rootStructLongNumber + SPLIT;
        for (String structLongNumber : structLongNumbers) {
            if (structLongNumber != null && structLongNumber.startsWith(prefix)) {
                for (String structNumber : structLongNumber.substring(prefix.length()).split(SPLIT)) {
                    structNumbers.add(structNumber);
                }
            }
        }
        return new ArrayList<>(structNumbers);
    }

    /**
     * Text after the last "!", or the whole string when there is none.
     */
    private static String lastStructNumber(String structLongNumber) {
        return structLongNumber.substring(structLongNumber.lastIndexOf(SPLIT) + 1);
    }
}
