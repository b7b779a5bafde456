/*
 * Serves a list over an HR multi-entity query. It builds the list's data provider from a
 * KsqlConfig assembled out of two optional custom parameters: join conditions per entity and a
 * custom set of selected fields. After binding, the list control allows page switching and
 * suppresses select-all. Every operation started from the list is marked with byList=true in its
 * parameters.
 */
package kd.hr.hbp.formplugin.web.query;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.query.ksql.KsqlConfig;
import kd.hr.hbp.business.service.query.util.QueryListDataProviderUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkPlugin;

/**
 * @Description HR领域多实体查询列表插件
 */
@SdkPlugin(name = "HR领域多实体查询列表插件")
public class QueryListPlugin extends AbstractListPlugin {

    private static final Log LOGGER = LogFactory.getLog(QueryListPlugin.class);

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        BillList billList = (BillList) args.getSource();
        String entityId = billList.getEntityId();
        // The config is built anew each time the provider is created, so it reflects the current
        // show parameters.
        args.setListDataProvider(QueryListDataProviderUtil.listDataProvider(this.getView(),setCustomKSqlConfig(),entityId));
    }

    protected KsqlConfig setCustomKSqlConfig() {
        KsqlConfig ksqlConfig =new KsqlConfig();
        // The parameter is cast, unchecked, to a map from a String key to a list of QFilter join
        // conditions. A null or empty map leaves the join relations unset.
        Map<String, List<QFilter>> relationMap = (Map<String, List<QFilter>>) getView().getFormShowParameter().getCustomParam("MultEntity_JoinOnRelationMap");
        if(!CollectionUtils.isEmpty(relationMap)){
            ksqlConfig.setJoinOnRelationMap(relationMap);
        }
        String customSelectedFields=(String)getView().getFormShowParameter().getCustomParam("MultEntity_CustomSelectedFields");
        // A null or empty string counts as absent, so the config keeps its default selected
        // fields.
        if(!HRStringUtils.isEmpty(customSelectedFields)){
            ksqlConfig.setCustomSelectedFields(customSelectedFields);
        }
        // A config object is always returned, even when neither parameter is set.
        return ksqlConfig;
    }

    @Override
    public void afterBindData(EventObject e) {
        // 列表控件：允许切换页面
        Map<String, Object> mapBillListAp = new HashMap<>();
        mapBillListAp.put("enabledChangePage", true);
        // 禁止全选
        mapBillListAp.put("suppressSelectAllRows", true);
        // Applied to the list control keyed "billlistap" each time data is bound.
        this.getView().updateControlMetadata("billlistap", mapBillListAp);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        FormOperate operate = (FormOperate) args.getSource();
        Map<String, Object> parameter = operate.getParameter();
        // The operation's existing parameter map is reused, so only byList is added or
        // overwritten.
        parameter.put("byList", true);
        operate.setParameter(parameter);
    }
}
