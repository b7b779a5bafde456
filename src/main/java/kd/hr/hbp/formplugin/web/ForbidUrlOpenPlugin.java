/*
 * Cancels opening a page that arrives with neither a parent form id nor a parent page id, as a
 * page typed straight into the address bar would. There are three exemptions: the current user is
 * a super user, the page's permission item is bound to the function permissions of an entity under
 * function control, or it is a bill opened with a primary key. The checks run in that order, and
 * the first exemption that matches returns early.
 */
package kd.hr.hbp.formplugin.web;

import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 禁止URL打开功能。<br/>
 * 禁止直接在浏览器地址栏输入URL打开页面。<br/>
 */
public final class ForbidUrlOpenPlugin extends HRDynamicFormBasePlugin {
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        // 如果是超级管理员，不能禁止URL打开
        if (PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId())) {
            return;
        }
        FormShowParameter formParameter = args.getFormShowParameter();

        String entityNumber = this.getEntityNumber(formParameter);
        // 页面的权限项已绑定到实体的功能权限时，不作禁止URL打开的控制
        if (this.hasBindingFunctionPerm(entityNumber, formParameter.getPermissionItemId())) {
            return;
        }
        // 如果有主键ID（提示：仅适用于单据），则允许打开该页面。
        if (formParameter instanceof BillShowParameter) {
            BillShowParameter billShowParameter = (BillShowParameter) formParameter;
            if (billShowParameter.getPkId() != null) {
                return;
            }
        }
        // 既无父表单标识也无父页面标识时，禁止打开
        if (HRStringUtils.isEmpty(formParameter.getParentFormId())
                && HRStringUtils.isEmpty(formParameter.getParentPageId())) {
            args.setCancelMessage(ResManager.loadKDString("禁止打开页面", "ForbidUrlOpenPlugin_0", "hrmp-hbp-formplugin",
                    new Object[0]));
            args.setCancel(true);
        }
    }

    // 获取业务实体标识。<br/>
    private String getEntityNumber(FormShowParameter formParameter) {
        if (formParameter instanceof ListShowParameter) {
            // 列表：取关联单据标识。<br/>
            ListShowParameter listShowParameter = (ListShowParameter) formParameter;
            return listShowParameter.getBillFormId();
        }
        // 表单：以表单标识代表实体标识。<br/>
        return formParameter.getFormId();
    }

    // 是否有绑定功能权限项。<br/>
    private boolean hasBindingFunctionPerm(String formNum, String permItemID) {
        if (HRStringUtils.isEmpty(formNum) || HRStringUtils.isEmpty(permItemID)) {
            return false;
        }
        // The form number is first mapped to its entity type id, because control type and
        // permission items are read per entity. Empty arguments, no function control or an empty
        // item set all count as no binding.
        String entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
        PermissionControlType permControl = EntityMetadataCache.getPermissionControlType(entityNum);
        if (!permControl.isControlFunction()) {
            return false;
        }
        Set<String> permItemIDs = EntityMetadataCache.getPermissionItems(entityNum);
        if (CollectionUtils.isEmpty(permItemIDs)) {
            return false;
        }
        return permItemIDs.contains(permItemID);
    }
}
