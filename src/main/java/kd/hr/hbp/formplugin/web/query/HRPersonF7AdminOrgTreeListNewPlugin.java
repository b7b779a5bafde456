/*
 * Supplies an F7 list built on the admin-org tree template, choosing how the list loads its rows
 * and how the list control behaves. When the view is opened with custom parameter listmodel set to
 * "search", rows come from an exact-match data provider. In every other case the provider comes
 * from QueryListDataProviderUtil, fed with the view, the KsqlConfig from the overridable hook and
 * the list's entity id. After binding, the list control gets page switching and loses select-all,
 * and every operation started from the list is marked with byList.
 */
package kd.hr.hbp.formplugin.web.query;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.query.HRQueryExactMatchListDataProvider;
import kd.hr.hbp.business.service.query.ksql.KsqlConfig;
import kd.hr.hbp.business.service.query.util.QueryListDataProviderUtil;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;
import kd.hr.hbp.formplugin.web.org.template.AdminOrgTreeListTemplate;

@ExcludeFromJacocoGeneratedReport
public class HRPersonF7AdminOrgTreeListNewPlugin extends AdminOrgTreeListTemplate {

    private static final Log LOGGER = LogFactory.getLog(HRPersonF7AdminOrgTreeListNewPlugin.class);

    public HRPersonF7AdminOrgTreeListNewPlugin(OrgTreeModel orgTreeModel) {
        // The org tree model goes unchanged to the template constructor.
        super(orgTreeModel);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        String listmodel = (String) getView().getFormShowParameter().getCustomParam("listmodel");
        BillList billList = (BillList) args.getSource();
        // The entity id is read before the branch, but only the non-search provider uses it.
        String entityId = billList.getEntityId();
        // 如果是列表搜索就使用精确搜索匹配
        if ("search".equals(listmodel)) {
            args.setListDataProvider(new HRQueryExactMatchListDataProvider());
            // The return keeps the general provider below from replacing the exact-match one.
            return;
        }
        args.setListDataProvider(QueryListDataProviderUtil.listDataProvider(this.getView(),setCustomKSqlConfig(),entityId));
    }

    /**
     * Hook for subclasses. Here it returns null, and that null goes straight into
     * listDataProvider.
     */
    protected KsqlConfig setCustomKSqlConfig() {
        return null;
    }

    @Override
    public void afterBindData(EventObject args) {
        // 列表控件：允许切换页面
        Map<String, Object> mapBillListAp = Maps.newHashMapWithExpectedSize(8);
        mapBillListAp.put("enabledChangePage", Boolean.TRUE);
        /**
         * 禁止全选
         */
        mapBillListAp.put("suppressSelectAllRows", Boolean.TRUE);
        getView().updateControlMetadata("billlistap", mapBillListAp);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        FormOperate operate = (FormOperate) args.getSource();
        Map<String, Object> parameter = operate.getParameter();
        // The operation's own parameter map is changed in place and set back, so existing
        // parameters survive alongside byList.
        parameter.put("byList", Boolean.TRUE);
        operate.setParameter(parameter);
    }

}
