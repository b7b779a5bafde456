/*
 * Base tree-list plugin whose only addition is naming bizappid as the field filtered by the
 * selected app node.
 */
package kd.hr.hbp.formplugin.web.template;

import kd.bos.list.plugin.AbstractTreeListPlugin;

/**
 * HR左树右表列表插件基类
 *
 */
public class HRF7TreeListPlugin extends AbstractTreeListPlugin {

    /**
     * 列表中按树节点（业务应用）过滤的字段
     *
     * @return 字段标识
     */
    public String getBizAppId() {
        return "bizappid";
    }
}
