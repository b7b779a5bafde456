/*
 * Runs the structproject selector of an org tree page and resolves the current structure project.
 * The project is loaded lazily by getStructProject and held in a field until propertyChanged
 * clears it; each successful load also writes its id list into the page cache. The id is taken
 * from the selector value first. For a lookup list opened from a parent, it falls back to the id
 * the parent cached for the calling control, and otherwise to the org classify id. Nearly every
 * method reads the view, so wrapView has to be called first.
 */
package kd.hr.hbp.formplugin.web.org.structproject.imp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.org.TreeTemplateConstants;
import kd.hr.hbp.common.model.AuthorizedStructResult;
import kd.hr.hbp.common.util.PermCustomParamUtil;
import kd.hr.hbp.formplugin.web.org.structproject.StructProjectCapable;

/**
 * 结构方案的默认处理：当前方案取选择框的值，F7打开时取父页面记下的方案，都没有时取默认方案
 *
 */
public class DefaultStructProjectProcessor implements StructProjectCapable {

    /**
     * 结构方案选择框
     */
    private static final String STRUCT_PROJECT = "structproject";

    private IFormView view;

    private Supplier<String> propKeySupplier;

    private Supplier<AuthorizedStructResult> structProjectPermSupplier;

    /**
     * A null value means not loaded yet or not found, so a missing project is queried again on
     * every call.
     */
    private DynamicObject structProject;

    @Override
    public void wrapView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    @Override
    public void setPropKeySupplier(Supplier<String> propKeySupplier) {
        this.propKeySupplier = propKeySupplier;
    }

    @Override
    public void setGetStructProjectPerm(Supplier<AuthorizedStructResult> structProjectPermSupplier) {
        this.structProjectPermSupplier = structProjectPermSupplier;
    }

    @Override
    public void registerListener(EventObject e) {
        // The F7 hook is added only when the control is a BasedataEdit; otherwise this
        // registration never routes beforeF7Select.
        Object control = view.getControl(STRUCT_PROJECT);
        if (control instanceof BasedataEdit) {
            ((BasedataEdit) control).addBeforeF7SelectListener(this::beforeF7Select);
        }
    }

    /**
     * 结构方案F7：按组织类别过滤，无全部结构方案权限时只列有权的方案
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        ListShowParameter showParameter = evt.getFormShowParameter();
        QFilter classifyFilter = getOtClassifyStructProjectFilter();
        // The default filter is never null; the null check lets an override return null to skip
        // the classify filter.
        if (classifyFilter != null) {
            showParameter.getListFilterParameter().getQFilters().add(classifyFilter);
        }
        // With no supplier, or a null result, no permission filter is added; without full
        // permission the F7 is limited to the authorized ids.
        AuthorizedStructResult structPerm = structProjectPermSupplier == null ? null : structProjectPermSupplier.get();
        if (structPerm != null && !structPerm.isHasAllStruct()) {
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", structPerm.getAuthorizedStructs()));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        view.setVisible(isStructProjectVisible(), STRUCT_PROJECT);
    }

    /**
     * 新建页面数据时选择框取当前结构方案（不触发值改变）
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = view.getModel();
        // Pages whose model has no structproject property are left untouched.
        if (model.getProperty(STRUCT_PROJECT) == null) {
            return;
        }
        model.beginInit();
        // Whatever getCurrentStructProjectId resolves is written into the selector, so later
        // resolutions take its first branch.
        model.setValue(STRUCT_PROJECT, getStructProject().getLong("id"));
        model.endInit();
    }

    /**
     * 切换结构方案：重新取当前方案，并按数据权限属性更新结构方案数据权限
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Args are ignored, so every forwarded change reloads the project; the reload must come
        // before the permission update because getStructProjectIdSet reads the new project.
        structProject = null;
        getStructProject();
        if (propKeySupplier != null) {
            PermCustomParamUtil.setStructProjectParam(view, propKeySupplier.get(), new ArrayList<>(getStructProjectIdSet()));
        }
    }

    /**
     * 当前结构方案，并把组织树所用的方案ID记入页面缓存
     */
    @Override
    public DynamicObject getStructProject() {
        if (structProject == null) {
            structProject = new HRBaseServiceHelper("haos_structproject").loadSingle(getCurrentStructProjectId());
            if (structProject != null) {
                // getStructProjectIdSet calls back into this method, but the field is already set,
                // so it returns without a second load. A failed load writes nothing and leaves any
                // earlier cache entry as it was.
                view.getPageCache().put(TreeTemplateConstants.CACHE_STRUCT_PROJECT_IDS,
                        SerializationUtils.toJsonString(new ArrayList<>(getStructProjectIdSet())));
            }
        }
        return structProject;
    }

    private long getCurrentStructProjectId() {
        IDataModel model = view.getModel();
        // The selector is used only when its value is a loaded DynamicObject.
        if (model.getProperty(STRUCT_PROJECT) != null && model.getValue(STRUCT_PROJECT) instanceof DynamicObject) {
            return ((DynamicObject) model.getValue(STRUCT_PROJECT)).getLong("id");
        }
        if (view.getFormShowParameter() instanceof ListShowParameter && ((ListShowParameter) view.getFormShowParameter()).isLookUp()) {
            CloseCallBack closeCallBack = view.getFormShowParameter().getCloseCallBack();
            IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
            if (closeCallBack != null && parentView != null) {
                // The parent cache key is built from the callback's control key; control key "org"
                // reads "current_orgscheme_type_org". A non-numeric value makes parseLong throw
                // NumberFormatException.
                String parentStructProjectId = parentView.getPageCache().get("current_orgscheme_type_" + closeCallBack.getControlKey());
                if (parentStructProjectId != null && !parentStructProjectId.isEmpty()) {
                    return Long.parseLong(parentStructProjectId);
                }
            }
        }
        return getDefaultFirstStructProjectId();
    }

    @Override
    public Set<Long> getStructProjectIdSet() {
        DynamicObject project = getStructProject();
        // Holds at most one id and is empty when no project resolved.
        return project == null ? new HashSet<>() : new HashSet<>(Collections.singletonList(project.getLong("id")));
    }

    @Override
    public boolean enableStructProjectCode() {
        return true;
    }

    @Override
    public long getStructProjectRootOrgId() {
        return getStructProject().getLong("rootorg.id");
    }

    /**
     * 结构方案选择框是否显示：按页面参数struct_project_visible，未传时不显示
     */
    protected boolean isStructProjectVisible() {
        // The selector is shown only when the page is opened with struct_project_visible set to
        // true.
        return getBooleanCustomParam("struct_project_visible", false);
    }

    /**
     * 结构方案F7的组织类别过滤
     */
    public QFilter getOtClassifyStructProjectFilter() {
        return new QFilter("otclassify.id", "=", getOtClassify());
    }

    /**
     * 默认结构方案：组织类别的预置方案（ID同组织类别ID）
     */
    public long getDefaultFirstStructProjectId() {
        return getOtClassify();
    }

    /**
     * 组织类别，默认行政组织
     */
    protected long getOtClassify() {
        return TreeTemplateConstants.OT_CLASS_ADMIN;
    }

    /**
     * 页面的布尔参数（Boolean或"true"/"false"），未传时取默认值
     */
    protected boolean getBooleanCustomParam(String key, boolean defaultValue) {
        // A Boolean is used as is; anything else goes through Boolean.parseBoolean, so only a
        // case-insensitive "true" gives true ("yes" gives false), and null or "" gives the
        // default.
        Object value = view.getFormShowParameter().getCustomParam(key);
        if (value == null || "".equals(value)) {
            return defaultValue;
        }
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }
}
