/*
 * Limits a position pick list to non-standard positions, or standard positions that have an
 * applicable organization, and rewrites the list's filters for standard positions. For
 * hbpm_positionhrf7 sources, buildBaseDataCoreFilter records an app id and entity number in
 * instance fields, then calls dealStdPositionAdminOrgFilter. That method reads both fields, so
 * they must be set first. Page-cache flags on the list view skip the rewrite once done, and
 * remember whether standard position data exists. Sources of any other type get non-standard
 * positions only.
 */
package kd.hr.hbp.formplugin.web.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.AbstractBasedataController;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.hr.hbp.business.service.perm.dimhandler.PositionDimFilterService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public final class PositionBaseDataF7FastFilter extends AbstractBasedataController {

    private static final long serialVersionUID = -217585695825689146L;

    private static final String ISSTANDARDPOS = "isstandardpos";

    private static final String STDPOS_APPLICABLEORG_LIST_KEY = "stdpos_applicableorg_lsit";

    private String dataPermAppId;

    private String dataPermEntityNumber;

    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
        // Always added first, so every branch below narrows this: rows with isstandardpos "0", or
        // "1" with a non-null applicableorgentity.
        event.addQFilter(
            new QFilter(ISSTANDARDPOS, "=", "0").or(new QFilter(ISSTANDARDPOS, "=", "1").and(QFilter.isNotNull("applicableorgentity"))));
        // Only the first matching source type is handled. A matching type whose entity is not
        // hbpm_positionhrf7 keeps just the filter above.
        if (event.getSource() instanceof FilterColumn) {
            if (HRStringUtils.equals(((FilterColumn) event.getSource()).getFilterField().getRefEntityId(), "hbpm_positionhrf7")) {
                this.dataPermAppId = ((FilterColumn) event.getSource()).getView().getFormShowParameter().getAppId();
                this.dataPermEntityNumber = ((FilterColumn) event.getSource()).getEntityType().getName();
                this.dealStdPositionAdminOrgFilter(event);
            }
        } else if (event.getSource() instanceof BillList && event.getListShowParameter().isLookUp()) {
            if (HRStringUtils.equals(((BillList) event.getSource()).getEntityId(), "hbpm_positionhrf7")) {
                // Both values come from the parent view's show parameter: the bill form id when
                // the parent is a list, otherwise its form id.
                FormShowParameter formShowParameter = ((BillList) event.getSource()).getView().getParentViewNoPlugin().getFormShowParameter();
                if (formShowParameter instanceof ListShowParameter) {
                    this.dataPermEntityNumber = ((ListShowParameter) formShowParameter).getBillFormId();
                } else {
                    this.dataPermEntityNumber = formShowParameter.getFormId();
                }
                this.dataPermAppId = formShowParameter.getAppId();
                this.dealStdPositionAdminOrgFilter(event);
            }
        } else if (event.getSource() instanceof MulBasedataEdit) {
            if (HRStringUtils.equals(((MulBasedataProp) ((MulBasedataEdit) event.getSource()).getProperty()).getBaseEntityId(), "hbpm_positionhrf7")) {
                this.dataPermEntityNumber = ((MulBasedataEdit) event.getSource()).getView().getFormShowParameter().getFormId();
                this.dataPermAppId = ((MulBasedataEdit) event.getSource()).getView().getFormShowParameter().getAppId();
                this.dealStdPositionAdminOrgFilter(event);
            }
        } else if (event.getSource() instanceof BasedataEdit) {
            if (HRStringUtils.equals(((BasedataProp) ((BasedataEdit) event.getSource()).getProperty()).getBaseEntityId(), "hbpm_positionhrf7")) {
                this.dataPermEntityNumber = ((BasedataEdit) event.getSource()).getView().getFormShowParameter().getFormId();
                this.dataPermAppId = ((BasedataEdit) event.getSource()).getView().getFormShowParameter().getAppId();
                this.dealStdPositionAdminOrgFilter(event);
            }
        } else {
            // This is ANDed with the filter above, so only isstandardpos "0" rows remain.
            event.addQFilter(new QFilter(ISSTANDARDPOS, "=", "0"));
        }
    }

    /**
     * Works on the show parameter's own filter list, so changes made by PositionDimFilterService
     * reach the list query. Every early return leaves that list as it was, apart from the null
     * removal.
     */
    private void dealStdPositionAdminOrgFilter(BaseDataCustomControllerEvent event) {

        List<QFilter> filterList = event.getListShowParameter().getListFilterParameter().getQFilters();
        // Nulls are dropped before the empty check, so a list of only nulls ends the method here.
        filterList.removeIf(Objects::isNull);
        if (CollectionUtils.isEmpty(filterList)) {
            return;
        }
        // 根据页面缓存取
        SessionManager sm = SessionManager.getCurrent();
        sm.setRequestThread(true);
        IFormView formView = sm.getView(event.getListShowParameter().getPageId());
        // 从自定义参数中取
        Boolean viewstdposFromParam = (Boolean) event.getListShowParameter().getCustomParam("viewstdpos");
        // Only an explicit false stops processing; a missing parameter lets it go on.
        if (viewstdposFromParam != null && !viewstdposFromParam) {
            return;
        }
        // 从页面缓存中取
        if (formView != null && HRStringUtils.equals("0", formView.getPageCache().get("viewstdpos"))) {
            return;
        }
        // 缓存中取，已处理过则不再处理
        if (formView != null && HRStringUtils.equals(formView.getPageCache().get("isdealfilter"), "true")) {
            return;
        }
        // 从页面缓存中取是否存在标准岗数据
        String haveStdPositionDataCache = formView == null ? null : formView.getPageCache().get("haveStdPositionData");
        boolean haveStdPositionData;
        if (haveStdPositionDataCache != null) {
            haveStdPositionData = HRStringUtils.equals(haveStdPositionDataCache, "1");
        } else {
            // 判断是否存在标准岗位基础数据
            haveStdPositionData = this.existStdPosData();
            if (formView != null) {
                // 缓存中放判断结果
                formView.getPageCache().put("haveStdPositionData", haveStdPositionData ? "1" : "0");
            }
        }
        if (!haveStdPositionData) {
            return;
        }
        // 标准岗下拉传入的适用组织
        List<Long> stdPosApplicableorgList = null;
        // Key present with a null value gives an empty list. Key present with a List converts each
        // element via toString, e.g. "100" or 100 become 100L. A non-numeric element throws
        // NumberFormatException. Any other value leaves the list null, as does a missing key.
        if (event.getListShowParameter().getCustomParams().containsKey(STDPOS_APPLICABLEORG_LIST_KEY)) {
            Object paramObject = event.getListShowParameter().getCustomParam(STDPOS_APPLICABLEORG_LIST_KEY);
            if (paramObject == null) {
                // 参数存在但值为空时传空列表
                stdPosApplicableorgList = new ArrayList<>();
            } else if (paramObject instanceof List) {
                List<Long> list = new ArrayList<>(10);
                // 逐个转换为Long
                for (Object o : (List) paramObject) {
                    list.add(Long.valueOf(o.toString()));
                }
                stdPosApplicableorgList = list;
            }
        }
        Map<String, Object> customParamMap = null;
        // 获取单据的数据权限配置参数
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        // Keyed by the entity number set in buildBaseDataCoreFilter. On a miss customParamMap
        // stays null and is passed as null.
        String customParamMapCache = (String) cache.get(this.dataPermEntityNumber);
        if (customParamMapCache != null) {
            customParamMap = SerializationUtils.fromJsonString(customParamMapCache, Map.class);
            // 替换appId
            customParamMap.put("hr_dataperm_app_id", BizAppServiceHelp.getAppIdByAppNumber(this.dataPermAppId));
        }
        PositionDimFilterService.dealQFilter(filterList, stdPosApplicableorgList, customParamMap);
        if (formView != null) {
            formView.getPageCache().put("isdealfilter", "true");
            // Stores the show parameter holding the filter list that dealQFilter just received.
            formView.cacheFormShowParameter();
        }
    }

    /**
     * Uses the same predicate as the standard-position half of the core filter, so it is true only
     * when such a row can appear.
     */
    private boolean existStdPosData() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_positionhrf7");
        // 判断是否存在有适用组织的标准岗，有就返回true
        return helper.isExists(new QFilter(ISSTANDARDPOS, "=", "1").and(QFilter.isNotNull("applicableorgentity")));
    }
}
