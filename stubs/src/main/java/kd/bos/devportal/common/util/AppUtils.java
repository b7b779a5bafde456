/*
 * Stand-in for the host platform's API (not the platform): numbers of apps, and the tree of clouds and their apps
 * (from the stored rows of bos_devportal_bizcloud and bos_devportal_bizapp).
 */
package kd.bos.devportal.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class AppUtils {

    private AppUtils() {
    }

    /** The app number with the extension suffix, added once. */
    public static String autoAppNumber(String cloudId, String number, String ext) {
        return number.endsWith(ext) ? number : number + ext;
    }

    /**
     * The tree of the clouds of these ids: a root (id and data "root") over a node per cloud (data "cloud"), each
     * over (leaf type "app") the nodes of its apps among these ids (data "app"; of the industry, when one is given);
     * node ids are the rows' ids, texts their names. Clouds go by their seq and apps by number when sorted, else in
     * the order of the ids given; a cloud with none of the apps shows under app leaves only with showEmptyCloud; the
     * root shows opened with openRoot.
     */
    public static TreeNode getSubsysTree(String[] cloudIds, String[] appIds, String industryId, String leafType,
                                         boolean sort, boolean showEmptyCloud, boolean openRoot) {
        TreeNode root = new TreeNode("", "root", "全部");
        root.setData("root");
        root.setIsOpened(openRoot);
        List<DynamicObject> apps = rows("bos_devportal_bizapp", appIds, sort ? "number" : null);
        apps.removeIf(app -> industryId != null && !industryId.isEmpty() && !industryId.equals(app.getString("industry_id")));
        for (DynamicObject cloud : rows("bos_devportal_bizcloud", cloudIds, sort ? "seq" : null)) {
            TreeNode cloudNode = node(root, cloud, "cloud");
            if ("app".equals(leafType)) {
                apps.stream().filter(app -> cloudNode.getId().equals(app.getString("bizcloud")))
                        .forEach(app -> cloudNode.addChild(node(cloudNode, app, "app")));
                if (cloudNode.getChildren() == null && !showEmptyCloud) {
                    continue;
                }
            }
            root.addChild(cloudNode);
        }
        return root;
    }

    /** The stored rows of the entity with these ids, by the field given, else in the order of the ids. */
    private static List<DynamicObject> rows(String entity, String[] ids, String orderBy) {
        List<String> wanted = Arrays.asList(ids);
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(entity, null, null, orderBy)) {
            if (wanted.contains(String.valueOf(row.getPkValue()))) {
                rows.add(row);
            }
        }
        if (orderBy == null) {
            rows.sort(Comparator.comparing(row -> wanted.indexOf(String.valueOf(row.getPkValue()))));
        }
        return rows;
    }

    private static TreeNode node(TreeNode parent, DynamicObject row, String data) {
        TreeNode node = new TreeNode(parent.getId(), String.valueOf(row.getPkValue()), row.getString("name"));
        node.setData(data);
        return node;
    }
}
