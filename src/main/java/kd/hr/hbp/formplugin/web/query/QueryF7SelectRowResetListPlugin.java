/*
 * Fills in the name and number of the selected rows in an F7 lookup list over a query entity. It
 * runs on every row click and after each data binding. It gathers the primary keys of the selected
 * rows and drops those whose rows already have both values or whose values are in the page cache.
 * It loads the rest in one query, through either the business entity or the query entity. The
 * loaded values are written onto the rows and saved in the page cache under a fixed key, keyed by
 * the string form of the primary key, so later selections in the same page avoid another query.
 */
package kd.hr.hbp.formplugin.web.query;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRQueryEntityHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description 重新加载列表选择行的名称和编码字段
 */
public final class QueryF7SelectRowResetListPlugin extends AbstractListPlugin implements ListRowClickListener {

    private static final Log LOGGER = LogFactory.getLog(QueryF7SelectRowResetListPlugin.class);

    // 列表页面选择行，名称编码缓存
    private static final String LIST_NAME_NUMBER_CACHE = "listnamenumberkey";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Registering itself on "billlistap" is what makes listRowClick fire for that list.
        BillList billList = this.getView().getControl("billlistap");
        billList.addListRowClickListener(this);
    }

    public void listRowClick(ListRowClickEvent evt) {
        EntityType entityType = ((BillList) evt.getSource()).getEntityType();
        // 排除不是Query主从实体的
        if (!(entityType instanceof QueryEntityType)) {
            // Lists over ordinary entities are left untouched.
            return;
        }
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // Only lookup (F7) lists are refreshed. A list opened for browsing keeps the row values it
        // has.
        if (parameter instanceof ListShowParameter && ((ListShowParameter) parameter).isLookUp()) {
            reloadSelectedRowsNameNumber((QueryEntityType)entityType, evt.getListSelectedRowCollection());
        }
    }

    /**
     * 刷新选择行的名称、编码
     *
     * @param queryEntityType 实体对象
     * @param selectedRows    选中行
     */
    private void reloadSelectedRowsNameNumber(QueryEntityType queryEntityType, ListSelectedRowCollection selectedRows) {
        // 需要加载名称、编码的主键集合
        Set<Object> needLoadNameNumberPkSet = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue)
                .collect(Collectors.toSet());
        // 优化：先查询缓存
        HRPageCache pageCache = new HRPageCache(this.getView());
        // The cache maps String.valueOf(primary key) to a map holding "name" and "number".
        Map<Object, Map<String, Object>> listNameNumberCache = pageCache.get(LIST_NAME_NUMBER_CACHE, Map.class);
        if (listNameNumberCache == null) {
            // With no cache yet, the per-row skip below does not run, so every selected key is
            // queried, even for rows that already carry both values.
            listNameNumberCache = Maps.newHashMapWithExpectedSize(16);
        } else {
            // 已有名称编码或缓存命中的行无需再查询
            for (ListSelectedRow selectedRow : selectedRows) {
                Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
                // A row with a non-empty name and number needs nothing, so its key is dropped from
                // the query set.
                if (HRStringUtils.isNotEmpty(selectedRow.getName()) && HRStringUtils.isNotEmpty(selectedRow.getNumber())) {
                    needLoadNameNumberPkSet.remove(primaryKeyValue);
                    continue;
                }
                // The lookup uses the string form of the key, matching how entries are stored at
                // the end of this method.
                Map<String, Object> nameNumberMap = listNameNumberCache.get(String.valueOf(primaryKeyValue));
                if (nameNumberMap == null) {
                    continue;
                }
                selectedRow.setNumber((String) nameNumberMap.get("number"));
                selectedRow.setName((String) nameNumberMap.get("name"));
                needLoadNameNumberPkSet.remove(primaryKeyValue);
            }
        }
        if (needLoadNameNumberPkSet.isEmpty()) {
            // Nothing left to load, so the cache is not written back either.
            return;
        }
        // 名称、编码字段优先取自定义参数，否则取实体的名称、编码属性
        String nameKey = (String) this.getView().getFormShowParameter().getCustomParam("nameKey");
        // Custom parameters nameKey and numberKey take precedence over the entity's own name and
        // number properties. An empty parameter falls back to the entity property.
        String name = StringUtils.isEmpty(nameKey) ? queryEntityType.getNameProperty() : nameKey;
        String numberKey = (String) this.getView().getFormShowParameter().getCustomParam("numberKey");
        String number = StringUtils.isEmpty(numberKey) ? queryEntityType.getNumberProperty() : numberKey;

        LOGGER.error("nameKey:{}", nameKey);
        LOGGER.error("numberKey:{}", numberKey);

        // For example, name "name" and number "number" give "id,name,number". When the two custom
        // keys are equal, only "id,name" is selected, and both values are then read from that one
        // column.
        String queryField = String.format("id,%s,%s", name, number);
        if (HRStringUtils.isNotEmpty(nameKey) && HRStringUtils.equals(nameKey, numberKey)) {
            queryField = String.format("id,%s", name);
        }
        QFilter queryQFilter = new QFilter("id", "in", needLoadNameNumberPkSet);
        DynamicProperty nameProp = queryEntityType.getMainEntityType().getProperty(name);
        DynamicProperty numberProp = queryEntityType.getMainEntityType().getProperty(number);
        String[] nameArr = name.split("\\.");
        BasedataProp baProp = null;
        // For example, "org.name" with "org.number" splits to ["org","name"] (length 2), so the
        // main-entity property "org" is taken as a BasedataProp. A three-part name or an undotted
        // number leaves baProp null.
        if (name.contains(".") && number.contains(".") && nameArr.length == 2) {
            baProp = (BasedataProp) queryEntityType.getMainEntityType().getProperty(nameArr[0]);
        }

        DynamicObject[] selRowNameNumberDyos;
        // The query goes through the edit (business) entity when the name resolves on the main
        // entity but the number does not, or when a basedata path was found. Otherwise it goes
        // through the query entity with an empty order string.
        if ((nameProp != null && numberProp == null) || baProp != null) {
            // 根据业务实体查询
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(queryEntityType.getEditEntityName());
            selRowNameNumberDyos = serviceHelper.query(queryField, new QFilter[]{queryQFilter});
        } else {
            DynamicObjectCollection dyoColl = HRQueryEntityHelper.getInstance().getQueryDyoColl(queryEntityType, queryField,
                    new QFilter[]{queryQFilter}, "");
            selRowNameNumberDyos = dyoColl.toArray(new DynamicObject[dyoColl.size()]);
        }

        // Results are keyed by the object dyo.get("id") returns. When an id appears twice, the
        // first row's values are kept.
        Map<Object, Map<String, Object>> listNameNumberDbData = Arrays.stream(selRowNameNumberDyos)
                .collect(
                        Collectors.toMap(dyo -> dyo.get("id"), dyo -> {
                            Map<String, Object> nameNumberMap = Maps.newHashMapWithExpectedSize(2);
                            nameNumberMap.put("name", dyo.getString(name));
                            nameNumberMap.put("number", dyo.getString(number));
                            return nameNumberMap;
                        }, (k1, k2) -> k1));

        for (ListSelectedRow selectedRow : selectedRows) {
            Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
            // Unlike the cache, this lookup uses the raw key, so the row's key must equal the
            // object read from "id". Rows with no result keep their current values and are not
            // cached.
            Map<String, Object> nameNumberDbMap = listNameNumberDbData.get(primaryKeyValue);
            if (nameNumberDbMap == null) {
                continue;
            }
            selectedRow.setNumber((String) nameNumberDbMap.get("number"));
            selectedRow.setName((String) nameNumberDbMap.get("name"));
            // The loaded values are cached under the string form of the key, which is what the
            // cache lookup above expects.
            listNameNumberCache.put(String.valueOf(primaryKeyValue), nameNumberDbMap);
        }
        // 添加缓存
        pageCache.put(LIST_NAME_NUMBER_CACHE, listNameNumberCache);
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // Only bindings raised by a BillList are handled, since the entity type is read from that
        // list.
        if (evt.getSource() instanceof BillList) {
            BillList billList = (BillList) evt.getSource();
            EntityType entityType = billList.getEntityType();
            // 排除不是Query主从实体的
            if (!(entityType instanceof QueryEntityType)) {
                return;
            }
            FormShowParameter parameter = this.getView().getFormShowParameter();
            if (parameter instanceof ListShowParameter && ((ListShowParameter) parameter).isLookUp()) {
                // This also refreshes rows that are already selected when data is bound, not only
                // rows that were just clicked.
                reloadSelectedRowsNameNumber((QueryEntityType)entityType, billList.getSelectedRows());
            }
        }
    }
}
