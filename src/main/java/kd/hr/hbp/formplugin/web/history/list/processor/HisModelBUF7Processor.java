/*
 * Rewrites list query filters for base data whose history rows sit in a table named after the
 * entity's alias plus "_u", so the filters match history records. changeHisListBdQFilter first
 * renames fid to fboid in top-level filters whose property contains an inner join on that table,
 * then calls changeHisListBdQFilter2. That pass walks nested filters recursively and renames an
 * "id" property to "boid" when its string value is a subquery naming the table. Both passes change
 * the given QFilter objects in place and return nothing.
 */
package kd.hr.hbp.formplugin.web.history.list.processor;

import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 历史模型界面历史基础资料F7代码处理逻辑<br/>
 * 此类代码适用于两种场景：<br/>
 * 1. 历史底层模型历史主体对应基础资料是BUF7：即基础资料实体：  实体number+"_u"  表+"_u
 * 因为BUF7选择了后，还需要根据历史版本切换到对应历史明细数据，所以此种情况F7，需要单独控制
 */
public class HisModelBUF7Processor extends HisModelF7Processor {


    private static final Log LOGGER = LogFactory.getLog(HisModelBUF7Processor.class);

    public HisModelBUF7Processor(AbstractFormPlugin plugIn) {
        super(plugIn);
    }

    @Override
    public void changeHisListBdQFilter(String dataEntityType, List<QFilter> qFilters) {
        // The entity alias serves as the table name, so alias t_a gives the search text "inner
        // join t_a_u".
        String tableName = EntityMetadataCache.getDataEntityType(dataEntityType).getAlias();
        String innerJoinTableU =  getInnerTableU(tableName);
        for (QFilter filter : qFilters) {
            if (filter != null) {
                changeQFilter(innerJoinTableU, filter);
            }
        }
        // 过滤条件规则转换
        changeHisListBdQFilter2(dataEntityType, qFilters);

    }

    /**
     * 更改查询参数，兼容历史数据的查询
     * 属性包含 inner join xxx_u 时，将其中的fid字段改为fboid
     *
     * @param innerJoinTable 内连接表名
     * @param qFilter 过滤条件
     */
    private void changeQFilter(String innerJoinTable, QFilter qFilter) {
        if (qFilter == null) {
            return;
        }
        String property = qFilter.getProperty();
        if (!HRStringUtils.isNotEmpty(property)) {
            return;
        }
        String target = "fid";
        String toTargetStr = "fboid";

        // Both sides are lowercase here, so the join text matches whatever its case in the
        // property, and the replace below renames whole-word "fid" occurrences in any case.
        if (property.toLowerCase().contains(innerJoinTable)) {
            //最顶层直接修改即可
            qFilter.__setProperty(property.replaceAll("(?i)\\b" + target + "\\b", toTargetStr));
        }
    }


    @Override
    public void changeHisListBdQFilter2(String dataEntityType, List<QFilter> qFilters) {
        String tableName = EntityMetadataCache.getDataEntityType(dataEntityType).getAlias();
        String tableU = getTableU(tableName);
        for (QFilter filter : qFilters) {
            // Null entries are passed on unchecked, because changeQFilter2 returns early for null.
            changeQFilter2(tableU, filter);
        }
    }

    /**
     * 更改查询参数，兼容历史数据的查询
     * 条件属性为id且值为包含xxx_u表的子查询时，将属性改为boid
     * @param tableU 表名
     * @param qFilter 过滤条件
     */
    private static void changeQFilter2(String tableU, QFilter qFilter) {
        if (qFilter == null) {
            return;
        }
        // 先寻找有没有嵌套的条件，如果有循环嵌套递归
        List<QFilter.QFilterNest> filterNests = qFilter.getNests(true);
        // A filter with nests has its nested filters rewritten first; its own property is then
        // checked below.
        if (CollectionUtils.isNotEmpty(filterNests)) {
            for (QFilter.QFilterNest qFilterNest : filterNests) {
                changeQFilter2(tableU, qFilterNest.getFilter());
            }
        }
        // 再处理当前过滤条件本身
        String property = qFilter.getProperty();
        if (!HRStringUtils.equals(property, "id")) {
            return;
        }
        Object value = qFilter.getValue();
        if (!(value instanceof String)) {
            return;
        }
        String sql = (String) value;
        if (HRStringUtils.isEmpty(sql)) {
            return;
        }

        //判断条件是否是通过查询子条件中获取到，如select ID, Fuserid from bos_user_u where fenable = 1
        if (sql.toLowerCase().contains(tableU)) {
            qFilter.__setProperty("boid");
        }

    }

    /**
     * 获取内连接中的历史表名（小写）
     *
     * @param mainTable 主表名
     * @return inner join 主表名_u
     */
    private static String getInnerTableU(String mainTable) {
        String inner = "inner join ";
        // The result is lowercased so the contains checks in the callers compare it against
        // lowercased text.
        return (inner + mainTable + "_u").toLowerCase();
    }

    /**
     * 获取历史表名（小写）
     *
     * @param mainTable 主表名
     * @return 主表名_u
     */
    private static String getTableU(String mainTable) {
        return (mainTable + "_u").toLowerCase();
    }
}
