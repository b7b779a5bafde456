/*
 * Serves list rows for a formula cache search. On each page request it splits the page's filters
 * into those on property "1" and all others. It passes both lists, the paging window and the
 * "hbp_calresultitem" entity type to FormulaCacheUtils, then wraps whatever comes back in a
 * collection of that type. Nothing is kept between calls except the form view given at
 * construction.
 */
package kd.hr.hbp.formplugin.web.formula.dataprovider;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.formula.utils.FormulaCacheUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

public class FormulaCalItemDataProvider extends ListDataProvider {

    private static final Log LOG = LogFactory.getLog(FormulaCalItemDataProvider.class);
    private final IFormView formView;

    static {
        LOG.info("init_FormulaCalItemDataProvider");
    }

    public FormulaCalItemDataProvider(IFormView formView) {
        this.formView = formView;
    }

    @ExcludeFromJacocoGeneratedReport
    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        // 获取前端的过滤条件
        List<QFilter> totalFilter = getQFilters();
        // Both lists are sized to the full filter count, because either one may end up holding
        // every filter.
        List<QFilter> paramFilters = Lists.newArrayListWithExpectedSize(totalFilter.size());
        List<QFilter> baseFilters = Lists.newArrayListWithExpectedSize(totalFilter.size());
        for (QFilter qFilter : totalFilter) {
            // 参数信息，id为1 直接作为参数进行 缓存数据过滤匹配
            if ("1".equals(qFilter.getProperty())) {
                paramFilters.add(qFilter);
            } else {
                baseFilters.add(qFilter);
            }
        }
        DynamicObjectCollection collection;
        MainEntityType dyObjType = EntityMetadataCache.getDataEntityType("hbp_calresultitem");
        collection = new DynamicObjectCollection(dyObjType, null);
        // The search result may be null or empty. In that case the returned collection stays empty
        // but still carries the entity type, so the list always receives a typed collection.
        List<DynamicObject> resultItemBySearch = FormulaCacheUtils.getResultItemBySearch(formView, start, limit, paramFilters,true,true,dyObjType,baseFilters);
        if (!CollectionUtils.isEmpty(resultItemBySearch)) {
            collection.addAll(resultItemBySearch);
        }
        return collection;
    }
}
