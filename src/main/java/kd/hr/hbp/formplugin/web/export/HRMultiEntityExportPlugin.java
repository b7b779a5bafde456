/*
 * Each time the list sets its filter, gathers every filter that applies: the on-screen filters,
 * the data-permission filters and the main business organization filter. It serializes each one
 * and stores the distinct strings in the page cache under "qFilters". Strings stay in the order
 * their filters were added.
 */
package kd.hr.hbp.formplugin.web.export;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 多实体导出
 */
public class HRMultiEntityExportPlugin extends HRDataBaseList {

    private static final Log LOGGER = LogFactory.getLog(HRMultiEntityExportPlugin.class);

    private static final String Q_FILTERS = "qFilters";

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        HRPageCache pageCache = new HRPageCache(this.getPageCache());
        List<String> qFilterStr = new ArrayList<>();

        //依次加入：1、面上查询条件；2、数据权限的额外查询条件；3、主业务组织查询条件
        List<QFilter> qFilters = new ArrayList<>(setFilterEvent.getQFilters());
        List<QFilter> dataPermQFilters = setFilterEvent.getDataPermQFilters();
        QFilter mainOrgQFilter = setFilterEvent.getMainOrgQFilter();
        // The event's filters were copied into a new list above, so adding permission and
        // organization filters never changes the event's own list.
        if (!CollectionUtils.isEmpty(dataPermQFilters)) {
            qFilters.addAll(dataPermQFilters);
            LOGGER.info("HRMultiEntityExportPlugin.setFilter add perm qfilter is {}", dataPermQFilters );
        }
        if (Objects.nonNull(mainOrgQFilter)) {
            qFilters.add(mainOrgQFilter);
        }
        if (!CollectionUtils.isEmpty(qFilters)) {
            for (QFilter qFilter : qFilters) {
                // Null entries are skipped rather than serialized.
                if (qFilter != null) {
                    String qfStr = qFilter.toSerializedString();
                    // Duplicates are found by serialized text, so a permission filter equal to an
                    // on-screen filter is stored only once.
                    if (!qFilterStr.contains(qfStr)) {
                        qFilterStr.add(qfStr);
                    }
                }
            }
        }
        //只缓存去重后的序列化qFilter
        pageCache.put(Q_FILTERS, qFilterStr);
    }

}
