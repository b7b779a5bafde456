/*
 * Supplies the list with a data provider built over an in-memory, cached data set that joins every
 * entity object to its business app, that app's cloud and, where present, the app's industry. When
 * the list creates its provider, the subclass's row meta is read once and used both to name the
 * data set's nine columns and by the provider itself, so column names and lookups agree. Clouds,
 * apps and industries are first loaded into maps keyed by id; the entity objects are then streamed
 * and resolved against those maps. Each rebuild runs all four queries again.
 */
package kd.hr.hbp.formplugin.web.funcentity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.service.funcentity.model.FunctionEntityRowMeta;
import kd.hr.hbp.formplugin.web.funcentity.dataprovider.FunctionBizEntityDataProvider;

/**
 * 功能实体列表：以云、应用、实体的缓存数据集为数据源，列名取子类给出的行元数据别名
 *
 */
public abstract class AbsFunctionBizEntityList extends AbstractListPlugin {

    /**
     * The first three forms are loaded through queryById and must therefore expose an "id" field;
     * the entity object form is queried row by row instead.
     */
    private static final String ENTITY_BIZ_CLOUD = "bos_devportal_bizcloud";
    private static final String ENTITY_BIZ_APP = "bos_devportal_bizapp";
    private static final String ENTITY_INDUSTRY = "bos_devportal_industry";
    private static final String ENTITY_OBJECT = "bos_entityobject";

    /**
     * 行元数据：数据集各列的别名
     *
     * @return 行元数据
     */
    protected abstract FunctionEntityRowMeta getRowMeta();

    /**
     * The cached data set is rebuilt on every call, so each provider sees the metadata as queried
     * at that moment.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        FunctionEntityRowMeta rowMeta = getRowMeta();
        args.setListDataProvider(new FunctionBizEntityDataProvider(buildFunctionEntityCacheDS(rowMeta), rowMeta,
                getView().getFormShowParameter()));
    }

    /**
     * 构建云、应用、实体的缓存数据集：每个实体一行（所属应用或云不存在的实体不列出），按云的顺序号、实体编码排序
     *
     * @param rowMeta 行元数据
     * @return 缓存数据集
     */
    private CachedDataSet buildFunctionEntityCacheDS(FunctionEntityRowMeta rowMeta) {
        // Loading the lookups up front means each entity costs only map lookups rather than one
        // query per row.
        Map<String, DynamicObject> clouds = queryById(ENTITY_BIZ_CLOUD, "id,name,seq");
        Map<String, DynamicObject> apps = queryById(ENTITY_BIZ_APP, "id,name,bizcloud,industry_id");
        Map<String, DynamicObject> industries = queryById(ENTITY_INDUSTRY, "id,name");
        List<Object[]> rows = new ArrayList<>(16);
        // No filter is passed, so every entity object row is read.
        for (DynamicObject entity : QueryServiceHelper.query(ENTITY_OBJECT, "id,number,name,bizappid", null)) {
            DynamicObject app = apps.get(entity.getString("bizappid"));
            // An entity is dropped when its bizappid matches no app, or when its app's bizcloud
            // matches no cloud; a missing industry only leaves the industry name null.
            DynamicObject cloud = app == null ? null : clouds.get(app.getString("bizcloud"));
            if (cloud == null) {
                continue;
            }
            DynamicObject industry = industries.get(app.getString("industry_id"));
            // The array order must match the Field order of the RowMeta below: index 2 holds the
            // cloud seq as a boxed int and index 7 the entity number, which the sort relies on.
            rows.add(new Object[]{cloud.getString("id"), cloud.getString("name"), cloud.getInt("seq"),
                    app.getString("id"), app.getString("name"), industry == null ? null : industry.getString("name"),
                    entity.getString("id"), entity.getString("number"), entity.getString("name")});
        }
        // Orders by cloud seq, then by entity number; for example, rows (2,"b"), (1,"z") and
        // (2,"a") end up as (1,"z"), (2,"a"), (2,"b").
        rows.sort(Comparator.comparing((Object[] row) -> (Integer) row[2]).thenComparing(row -> (String) row[7]));
        // Column names come only from the subclass aliases, so the provider and the fuzzy filter
        // must read columns by those same aliases.
        RowMeta meta = new RowMeta(new Field[]{new Field(rowMeta.getCloudIdAlias()),
                new Field(rowMeta.getCloudNameAlias()), new Field(rowMeta.getCloudIndexAlias()),
                new Field(rowMeta.getAppIdAlias()), new Field(rowMeta.getAppNameAlias()),
                new Field(rowMeta.getAppIndustryNameAlias()), new Field(rowMeta.getEntityIdAlias()),
                new Field(rowMeta.getEntityNumberAlias()), new Field(rowMeta.getEntityNameAlias())});
        // The Algo context is keyed by this class's name, and the CacheHint keeps the data set
        // cached instead of re-reading the row list.
        return Algo.create(AbsFunctionBizEntityList.class.getName()).createDataSet(rows, meta).cache(new CacheHint());
    }

    /**
     * Maps each row by its "id" string; two rows with the same id make Collectors.toMap throw
     * IllegalStateException.
     */
    private static Map<String, DynamicObject> queryById(String entity, String selectFields) {
        return QueryServiceHelper.query(entity, selectFields, null).stream()
                .collect(Collectors.toMap(row -> row.getString("id"), Function.identity()));
    }
}
