/*
 * Builds, once per list page, a record of which base-data fields in the list filter panel need
 * special search handling, and stores it as JSON in the page cache under "searchTypeBo".
 * initialize fills the entity-level data (number, form id, multi-entity flag) and then calls
 * buildEntitySearchBos. That method walks the header and entry properties through
 * buildFieldSearchBos, keeping only base-data fields that getListMeta finds in the panel. A second
 * pass over the runtime entity metadata follows each panel field's dotted reference properties
 * into the referenced entity via buildNlFieldSearchBos. All builders append to one shared list,
 * which later steps read to skip duplicates and to inherit entry details.
 */
package kd.hr.hbp.formplugin.web.history.list.processor.filterpanel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefProp;
import kd.bos.ext.hr.entity.property.HisModelBasedataProp;
import kd.bos.ext.hr.metadata.field.HisModelBasedataField;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.filter.CommonBaseDataFilterColumnAp;
import kd.bos.metadata.filter.CommonFilterColumnAp;
import kd.bos.metadata.filter.SchemeBaseDataFilterColumnAp;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.constants.history.EnumHisF7SearchType;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.common.model.history.HisEntityF7SearchTypeBo;
import kd.hr.hbp.common.model.history.HisFieldF7SearchTypeBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.history.list.processor.HisModelListProcessor;
import kd.sdk.annotation.SdkInternal;

/**
 * 描述：历史模型列表过滤面板字段搜索类型初始化
 */
@SdkInternal
public class HisFilterPanelInitProcessor extends HisModelListProcessor implements HisModelConstants {

    public HisFilterPanelInitProcessor(AbstractFormPlugin plugIn) {
        super(plugIn);
    }

    /**
     * 初始化过滤面板字段搜索类型并写入页面缓存
     */
    public void initialize() {
        // 处理缓存搜索类型
        if (HRStringUtils.isEmpty(getView().getPageCache().get("searchTypeBo"))
                && getView().getFormShowParameter() instanceof ListShowParameter) {
            // Because of the cache check above, the build runs only while "searchTypeBo" is empty;
            // once stored, later calls reuse the JSON.
            ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
            // Lookup (F7 pop-up) lists return before anything is cached, so the check runs again
            // on every call for them.
            if (listShowParameter.isLookUp()) {
                // 弹出单据不走
                return;
            }
            String entityNumber = this.getEntityNumber();
            HisEntityF7SearchTypeBo hisEntityF7SearchTypeBo = new HisEntityF7SearchTypeBo();
            hisEntityF7SearchTypeBo.setEntityNumber(entityNumber);
            // A query entity type marks a multi-entity list; the flag is copied into every field
            // record built below.
            boolean isMultiEntity = EntityMetadataCache
                    .getDataEntityType(entityNumber) instanceof QueryEntityType;
            // The form id is what getListMeta and getRuntimeMetaData use to read the list layout
            // and the runtime entity metadata.
            String entityId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form);
            hisEntityF7SearchTypeBo.setEntityId(entityId);
            hisEntityF7SearchTypeBo.setMultiEntity(isMultiEntity);
            // 处理字段F7搜索类型
            List<HisFieldF7SearchTypeBo> fieldF7SearchTypeBos =
                    this.buildEntitySearchBos(entityNumber, hisEntityF7SearchTypeBo);
            // A null result means no panel base-data field qualified; the entity record is still
            // cached, so the build is not retried and the search handler finds no field list.
            if (fieldF7SearchTypeBos != null) {
                hisEntityF7SearchTypeBo.setHisFieldF7SearchTypeBoList(fieldF7SearchTypeBos);
            }

            getView().getPageCache().put("searchTypeBo",
                    SerializationUtils.toJsonString(hisEntityF7SearchTypeBo));
        }
    }

    /**
     * 构建实体搜索对象集合
     */
    public List<HisFieldF7SearchTypeBo> buildEntitySearchBos(String entityNumber,
            HisEntityF7SearchTypeBo entityF7SearchTypeBo) {
        // 获取列表页面字段集合
        Set<String> listFilterFieldNames = this.getListMeta(entityF7SearchTypeBo.getEntityId());
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        DataEntityPropertyCollection propertyCollection = mainEntityType.getProperties();
        Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
        // The capacity is only a starting size; header fields are added first and entry fields
        // after them, and that order matters for the first-wins map below.
        List<HisFieldF7SearchTypeBo> fieldF7SearchTypeBos =
                new ArrayList<>(propertyCollection.size());
        // 处理主实体字段
        this.buildFieldSearchBos(propertyCollection, fieldF7SearchTypeBos, false, "",
                entityF7SearchTypeBo, entityNumber, listFilterFieldNames);
        // 处理子实体字段
        for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
            // Members that are not EntryType are skipped; each entry's key becomes the prefix of
            // its fields' full names, e.g. field "dept" in entry "entryentity" becomes
            // "entryentity.dept".
            String entryNumber = entry.getKey();
            EntityType entityType = entry.getValue();
            // 是否为EntryType
            if (!(entityType instanceof EntryType)) {
                continue;
            }
            this.buildFieldSearchBos(entityType.getProperties(), fieldF7SearchTypeBos, true,
                    entryNumber, entityF7SearchTypeBo, entityNumber, listFilterFieldNames);
        }
        // With no records the later passes have nothing to attach to, so null is returned and
        // initialize leaves the field list unset.
        if (CollectionUtils.isEmpty(fieldF7SearchTypeBos)) {
            return null;
        }
        // map转换
        Map<String, String> boMap = fieldF7SearchTypeBos.stream()
                .collect(Collectors.toMap(HisFieldF7SearchTypeBo::getFieldName,
                        HisFieldF7SearchTypeBo::getFullFieldName, (oldData, newData) -> oldData));
        // Runtime entity metadata is read here because it exposes the designer fields with their
        // reference properties, which the property collections above do not give.
        EntityMetadata entitymeta = this.getRuntimeMetaData(entityF7SearchTypeBo.getEntityId());
        List<EntityItem<?>> entityItems = entitymeta.getItems();
        // 处理基础资料字段的关联属性字段
        for (EntityItem<?> entityItem : entityItems) {
            // Only BasedataField items have reference properties to follow.
            if (!(entityItem instanceof BasedataField)) {
                continue;
            }
            BasedataField basedataField = (BasedataField) entityItem;
            // 面板不显示该字段
            if (!listFilterFieldNames.contains(basedataField.getKey())) {
                continue;
            }
            List<RefProp> refProps = basedataField.getRefProps();
            if (refProps == null || refProps.isEmpty()) {
                continue;
            }
            String fieldName = basedataField.getKey();
            // boMap maps short name to full name and keeps the first record on duplicate keys, so
            // a header field wins over an entry field with the same key; the lookup finds nothing
            // for fields excluded in buildFieldSearchBos, such as "org".
            String fullFieldName = boMap.get(fieldName);
            if (fullFieldName == null) {
                continue;
            }
            EntityMetadata nlMetaData = ((BasedataField) entityItem).getRefBaseEntityMeta();
            for (RefProp refProp : refProps) {
                String name = refProp.getName();
                // Only dotted names are followed; the first segment names a field of the
                // referenced entity, e.g. "parent.name" gives "parent".
                if (!name.contains(".")) {
                    continue;
                }
                String nlFieldNumber = name.split("\\.")[0];
                // Example: panel field "dept" with reference property "parent.name" looks for
                // "parent" in the entity behind "dept" and may register "dept.parent".
                this.buildNlFieldSearchBos(nlMetaData, nlFieldNumber, fullFieldName,
                        fieldF7SearchTypeBos, entityF7SearchTypeBo, entityNumber);
            }
        }
        return fieldF7SearchTypeBos;
    }

    /**
     * 获取列表过滤面板字段集合
     */
    private Set<String> getListMeta(String entityId) {
        Set<String> listFilterFieldNames = new HashSet<>(16);
        FormMetadata formMetadata =
                (FormMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Form);
        // The list layout is read from the root layout of the bill form, so the form metadata must
        // have a BillFormAp root.
        FormMetadata listMeta = ((BillFormAp) formMetadata.getRootAp()).getListMeta();
        List<ControlAp<?>> items = listMeta.getItems();
        // Both common and scheme base-data filter columns count; only the first segment of each
        // field name is kept, so "dept.name" adds "dept".
        for (ControlAp<?> item : items) {
            if (item instanceof CommonBaseDataFilterColumnAp) {
                String[] split = ((CommonFilterColumnAp) item).getFieldName().split("\\.");
                listFilterFieldNames.add(split[0]);
            }
            if (item instanceof SchemeBaseDataFilterColumnAp) {
                String[] split = ((SchemeBaseDataFilterColumnAp) item).getFieldName().split("\\.");
                listFilterFieldNames.add(split[0]);
            }
        }
        return listFilterFieldNames;
    }

    /**
     * 获取运行时实体
     */
    private EntityMetadata getRuntimeMetaData(String entityId) {
        // Reads the Entity category, while getListMeta reads the Form category under the same id.
        return (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
    }

    /**
     * Appends one record per panel-visible single or multi base-data property of the collection to
     * the shared list; entry fields get the entry key prefix, and fields of a non-main entity in a
     * multi-entity list also get the entity number prefix.
     */
    private void buildFieldSearchBos(DataEntityPropertyCollection propertyCollection,
            List<HisFieldF7SearchTypeBo> fieldF7SearchTypeBos, boolean isEntryField,
            String entryNumber, HisEntityF7SearchTypeBo hisEntityF7SearchTypeBo, String entityNumber,
            Set<String> listFilterFieldNames) {
        boolean isMultiEntity = hisEntityF7SearchTypeBo.isMultiEntity();
        String mainEntity = hisEntityF7SearchTypeBo.getMainEntity();
        for (IDataEntityProperty property : propertyCollection) {
            String fieldName;
            String baseDataEntityNumber;
            // Single and multi base-data properties both yield a field name and referenced entity
            // id; attachments and all other property kinds are skipped.
            if (property instanceof BasedataProp) {
                // 基础资料字段
                BasedataProp basedataProp = (BasedataProp) property;
                fieldName = basedataProp.getName();
                baseDataEntityNumber = basedataProp.getBaseEntityId();
            } else if (property instanceof AttachmentProp) {
                // 附件字段
                continue;
            } else if (property instanceof MulBasedataProp) {
                MulBasedataProp mulBasedataProp = (MulBasedataProp) property;
                fieldName = mulBasedataProp.getName();
                baseDataEntityNumber = mulBasedataProp.getBaseEntityId();
            } else {
                continue;
            }
            // Fields not shown in the filter panel get no record.
            if (!listFilterFieldNames.contains(fieldName)) {
                continue;
            }
            // These system fields are never recorded, whatever their letter case.
            if (HRStringUtils.equalsIgnoreCase(fieldName, "creator")
                    || HRStringUtils.equalsIgnoreCase(fieldName, "modifier")
                    || HRStringUtils.equalsIgnoreCase(fieldName, "createorg")
                    || HRStringUtils.equalsIgnoreCase(fieldName, "org")
                    || HRStringUtils.equalsIgnoreCase(fieldName, "useorg")
                    || HRStringUtils.equalsIgnoreCase(fieldName, "disabler")) {
                continue;
            }
            HisFieldF7SearchTypeBo fieldF7SearchTypeBo = new HisFieldF7SearchTypeBo();
            if (isEntryField) {
                fieldF7SearchTypeBo.setEntryField(true);
                fieldF7SearchTypeBo.setFullFieldName(entryNumber + "." + fieldName);
                fieldF7SearchTypeBo.setEntryNumber(entryNumber);
            } else {
                fieldF7SearchTypeBo.setFullFieldName(fieldName);
            }
            // 多实体查询时非主实体字段需要拼接实体编码
            if (isMultiEntity && !HRStringUtils.equals(entityNumber, mainEntity)) {
                // Example: entity "x" that is not the main entity, entry "e" and field "dept" give
                // "x.e.dept".
                fieldF7SearchTypeBo.setFullFieldName(entityNumber + "." + fieldF7SearchTypeBo.getFullFieldName());
            }
            fieldF7SearchTypeBo.setFieldName(fieldName);
            fieldF7SearchTypeBo.setRefEntity(baseDataEntityNumber);
            fieldF7SearchTypeBo.setMultiEntity(isMultiEntity);
            fieldF7SearchTypeBo.setMultiMainEntity(HRStringUtils.equals(entityNumber, mainEntity));
            // 历史模型基础资料字段处理
            if (property instanceof HisModelBasedataProp) {
                // Only history-model base-data properties get data type and search type; plain
                // base-data records do not have them set here.
                HisModelBasedataProp hisModelBasedataProp = (HisModelBasedataProp) property;
                String selData = hisModelBasedataProp.getSelData();
                // An empty data type is taken as "bd" and an empty filter type as the by-BO type,
                // so these fields are still recorded with defaults.
                if (HRStringUtils.isEmpty(selData)) {
                    // 默认为BD
                    selData = "bd";
                }
                String listFilterType = hisModelBasedataProp.getListFilterType();
                if (HRStringUtils.isEmpty(listFilterType)) {
                    listFilterType = EnumHisF7SearchType.BY_BO.getType();
                }
                // The history-version flag is true only when the data type is exactly "bdversion";
                // the search-click processor rewrites values only for fields flagged this way.
                fieldF7SearchTypeBo.setSelData(selData);
                fieldF7SearchTypeBo.setSearchType(listFilterType);
                fieldF7SearchTypeBo
                        .setHisVersionField("bdversion".equals(selData));
            }
            fieldF7SearchTypeBos.add(fieldF7SearchTypeBo);
        }
    }

    /**
     * 构建基础资料关联属性字段的搜索对象
     */
    private void buildNlFieldSearchBos(EntityMetadata nlMetadata, String nlFieldNumber,
            String fullFieldName, List<HisFieldF7SearchTypeBo> fieldF7SearchTypeBos,
            HisEntityF7SearchTypeBo entityF7SearchTypeBo, String entityNumber) {
        // Scans the referenced entity's items for the one whose key equals nlFieldNumber.
        boolean isMultiEntity = entityF7SearchTypeBo.isMultiEntity();
        String mainEntity = entityF7SearchTypeBo.getMainEntity();
        List<EntityItem<?>> entityItems = nlMetadata.getItems();
        for (EntityItem<?> entityItem : entityItems) {
            if (!HRStringUtils.equals(entityItem.getKey(), nlFieldNumber)) {
                continue;
            }
            // Example: parent "dept" and nested "parent" give "dept.parent".
            String finalFullName = fullFieldName + "." + nlFieldNumber;
            // A nested field reached through several reference properties is recorded once, since
            // the first call adds the full name.
            boolean anyMatch = fieldF7SearchTypeBos.stream().anyMatch(
                    bo -> HRStringUtils.equals(bo.getFullFieldName(), finalFullName));
            // 已存在记录相同的字段则过滤
            if (anyMatch) {
                // Returns rather than continues, so the rest of the scan is skipped once a match
                // or rejection occurs.
                return;
            }
            if (!(entityItem instanceof HisModelBasedataField)) {
                return;
            }
            // 获取基础资料类型
            String selData = ((HisModelBasedataField) entityItem).getSelData();
            // Unlike header fields, an empty or "bd" data type is rejected here, so only versioned
            // history-model fields get nested records.
            if (HRStringUtils.isEmpty(selData)
                    || HRStringUtils.equals(selData, "bd")) {
                // 只处理历史模型基础资料字段
                return;
            }
            // 面板即列表搜索方式 by_bo by_boid 默认为 by_bo
            String listFilterType = ((HisModelBasedataField) entityItem).getListFilterType();
            if (HRStringUtils.isEmpty(listFilterType)) {
                listFilterType = EnumHisF7SearchType.BY_BO.getType();
            }
            // 设置关联实体编码
            String nlEntityNumber = ((HisModelBasedataField) entityItem).getRefBaseEntityMeta().getKey();
            boolean isEntryField = false;
            String entryNumber = "";
            // Entry details are inherited from the first record whose full name equals the
            // parent's, so a nested field under an entry field is marked as an entry field too.
            List<HisFieldF7SearchTypeBo> parentFieldF7SearchTypeBos =
                    fieldF7SearchTypeBos.stream().filter(
                            bo -> HRStringUtils.equals(bo.getFullFieldName(), fullFieldName))
                            .collect(Collectors.toList());
            if (!parentFieldF7SearchTypeBos.isEmpty()) {
                HisFieldF7SearchTypeBo fieldF7SearchTypeBo = parentFieldF7SearchTypeBos.get(0);
                isEntryField = fieldF7SearchTypeBo.isEntryField();
                // Keeps the default "" when the parent is a header field or has no entry number.
                if (isEntryField && fieldF7SearchTypeBo.getEntryNumber() != null) {
                    entryNumber = fieldF7SearchTypeBo.getEntryNumber();
                }
            }
            HisFieldF7SearchTypeBo fieldF7SearchTypeBo = new HisFieldF7SearchTypeBo();
            fieldF7SearchTypeBo.setFullFieldName(finalFullName);
            fieldF7SearchTypeBo.setFieldName(nlFieldNumber);
            fieldF7SearchTypeBo.setRefEntity(nlEntityNumber);
            fieldF7SearchTypeBo.setMultiMainEntity(HRStringUtils.equals(mainEntity, entityNumber));
            fieldF7SearchTypeBo.setMultiEntity(isMultiEntity);
            fieldF7SearchTypeBo.setSearchType(listFilterType);
            fieldF7SearchTypeBo.setSelData(selData);
            fieldF7SearchTypeBo.setHisVersionField("bdversion".equals(selData));
            fieldF7SearchTypeBo.setEntryField(isEntryField);
            fieldF7SearchTypeBo.setEntryNumber(entryNumber);
            fieldF7SearchTypeBos.add(fieldF7SearchTypeBo);
        }
    }
}
