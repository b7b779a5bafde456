/*
 * Declares the structure-project handling an org tree page delegates to. The page first hands over
 * its view and two suppliers, for a permission property key and for authorized structure projects.
 * It then forwards its form events to the matching methods. The getters expose the current
 * project, its ids and its root org for building the tree.
 */
package kd.hr.hbp.formplugin.web.org.structproject;

import java.util.EventObject;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.hr.hbp.common.model.AuthorizedStructResult;

/**
 * 组织树的结构方案能力：结构方案选择框（structproject）的显示、默认值、F7过滤与切换
 *
 */
public interface StructProjectCapable {

    /**
     * 设置所在的组织树页面
     */
    void wrapView(IFormView view);

    /**
     * 设置数据权限属性的提供者（结构方案切换时按该属性设置结构方案数据权限）
     */
    void setPropKeySupplier(Supplier<String> propKeySupplier);

    /**
     * 设置有权结构方案的提供者
     */
    void setGetStructProjectPerm(Supplier<AuthorizedStructResult> structProjectPermSupplier);

    /**
     * These five methods mirror the form plugin events of the same names and take the same
     * arguments, so a page can pass its events straight through.
     */
    void registerListener(EventObject e);

    void beforeF7Select(BeforeF7SelectEvent evt);

    void afterBindData(EventObject e);

    void afterCreateNewData(EventObject e);

    void propertyChanged(PropertyChangedArgs args);

    /**
     * 当前结构方案（haos_structproject）
     */
    DynamicObject getStructProject();

    /**
     * 组织树所用的结构方案ID
     */
    Set<Long> getStructProjectIdSet();

    /**
     * 组织树是否按结构方案过滤（否则按组织类型过滤）
     */
    boolean enableStructProjectCode();

    /**
     * 结构方案的根组织ID
     */
    long getStructProjectRootOrgId();
}
