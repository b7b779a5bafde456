/*
 * Helpers that form plugins use for permission handling. They read an id from a data field,
 * resolve the app id to check rights against, and query the permission-scheme isolation
 * configuration through an HRMP service call. They also find the entity and permission item of the
 * page that opened an F7 selector, and restrict F7 selectors to given administrative
 * organizations. Parent-page lookups all go through getParentNoPlugin, which fetches the parent
 * view by the parent page id in the current view's show parameter. The F7 restriction methods come
 * in pairs, one for BeforeFilterF7SelectEvent and one for BeforeF7SelectEvent.
 */
package kd.hr.hbp.formplugin.web.util.perm;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 权限工具类
 *
 */
public class HRPermUtil {

    /**
     * Returns 0 when the field is null and the "id" of a referenced DynamicObject; any other value
     * is cast straight to Long, so it must already be one.
     */
    public static Long getDynamicObjectFieldId(DynamicObject dataDyn, String fieldName) {
        Object obj = dataDyn.get(fieldName);
        if (obj == null) {
            return 0L;
        }
        Long objId = 0L;
        if (obj instanceof DynamicObject) {
            objId = ((DynamicObject)obj).getLong("id");
        } else {
            objId = (Long)obj;
        }
        return objId;
    }

    /**
     * 从参数中获取AppId
     */
    public static String getAppIdFromShowParam(FormShowParameter showParameter) {
        String appId = null;
        // The show parameter carries an app number, which the cached app metadata maps to an app
        // id; null comes back when no number is set or no app is found.
        String appNumber = showParameter.getCheckRightAppId();
        if (HRStringUtils.isEmpty(appNumber)) {
            return null;
        } else {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
            if (appInfo != null) {
                appId = appInfo.getId();
            }
        }
        return appId;
    }

    /**
     * 查询权限方案隔离配置
     * @return 配置
     */
    public static Map<String, Object> queryPermConfig(String formId) {
        // The remote call goes to the hbss service's IHBSSPermService with the form id as its only
        // argument, and the result is cast to a map.
        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hbss", "IHBSSPermService",
            "queryPermConfig", new Object[] {formId});
    }
    
    /**
     *  查询权限方案隔离配置，屏蔽其他多余的返回结果。
     */
    public static String queryPermScheme() {
        Map<String, Object> permConfig = queryPermConfig("PERM_SCHEME_SELECT");
        // Of the configuration for PERM_SCHEME_SELECT, only the queryentitynumber entry is
        // returned.
        return (String)permConfig.get("queryentitynumber");
    }

    
    public static IFormView getParentNoPlugin(IFormView curView) {
        return curView.getViewNoPlugin(curView.getFormShowParameter().getParentPageId());
    }

    /**
     * 获取F7父页面（业务实体）主实体id
     */
    public static String getF7ParentEntityId(IFormView curView) {
        // Lookup order: a customHREntityNumber custom param on the parent, then the bill form id
        // when the parent is a list, and finally the parent's own form id.
        IFormView parentView = getParentNoPlugin(curView);
        // 父页面没有citem，直接看下formshowparam里customHREntityNumber的标识
        String customEntityNumber = (String)parentView.getFormShowParameter().getCustomParam("customHREntityNumber");
        if (HRStringUtils.isNotEmpty(customEntityNumber)) {
            return customEntityNumber;
        }
        // 父页面是列表，billFormId是其关联bos实体标识，不是实际业务实体标识
        ListShowParameter parentListParameter = null;
        if(parentView.getFormShowParameter() instanceof ListShowParameter) {
            parentListParameter = (ListShowParameter)parentView.getFormShowParameter();
            return parentListParameter.getBillFormId();
        }
        // 都没取到，按照父页面就是业务实体本身处理
        return parentView.getFormShowParameter().getFormId();
    }

    /**
     * 获取F7父页面（业务实体）权限标识
     */
    public static String getF7ParentPermItemId(IFormView curView) {
        IFormView parentView = getParentNoPlugin(curView);
        // A customHRPermItemId custom param on the parent takes precedence over the parent's
        // configured permission item id.
        String customPermItemId = (String)parentView.getFormShowParameter().getCustomParam("customHRPermItemId");
        if (HRStringUtils.isNotEmpty(customPermItemId)) {
            return customPermItemId;
        }

        return parentView.getFormShowParameter().getPermissionItemId();
    }

    /**
     * 设置base类型F7不过滤
     */
    public static void setAdminOrgF7IgnorePerm(BeforeFilterF7SelectEvent arg) {
        // 只能设置查询控件的过滤模式为 不过滤，这里不需要设。
    }

    /**
     * 设置base类型F7 指定可以选那些管理组织
     */
    public static void setAdminOrgF7CustomPermList(BeforeFilterF7SelectEvent arg, Collection<Long> adminOrgs) {
        // Only organizations whose id is in adminOrgs stay selectable; the filter goes in through
        // addCustomQFilter, next to any filters already on the event.
        arg.addCustomQFilter(new QFilter("id", "in", adminOrgs));
    }

    /**
     * 设置F7不过滤 
     */
    public static void setAdminOrgF7IgnorePerm(BeforeF7SelectEvent arg) {
        // This is the same flag that setAdminOrgF7CustomPermList sets before applying its own
        // organization filter.
        arg.getFormShowParameter().setCustomParam("ignoreF7PermFilter", true);
    }

    /**
     * 设置F7 为指定的权限可以选那些管理组织
     */
    public static void setAdminOrgF7CustomPermList(BeforeF7SelectEvent arg, Collection<Long> adminOrgs) {
        // 不过滤F7
        arg.getFormShowParameter().setCustomParam("ignoreF7PermFilter", true);
        // 设置自定义的过滤
        arg.getFormShowParameter().setCustomParam("customF7PermOrgIds", adminOrgs);
        // The custom filter list becomes a new list holding only the id-in filter, and the same
        // ids also reach the F7 as the customF7PermOrgIds custom param.
        List<QFilter> customQFilterList = Lists.newArrayList(new QFilter[] {new QFilter("id", "in", adminOrgs)});
        arg.setCustomQFilters(customQFilterList);
    }

}
