/*
 * Narrows and links the job-related lookup fields on an HR form: it filters the pick lists before
 * a lookup opens and fills or clears related fields after one changes. A FieldNameInfo loaded for
 * the form's entity names the fields involved and holds a map of their current ids. Both
 * beforeF7Select and propertyChanged first copy the form's current ids into that map, from the
 * header and, for entry fields, the affected row. The filter and cascade helpers read the map, and
 * setModelValue writes back to the map as it changes the model. This lets later steps in the same
 * event see values set by earlier ones.
 */
package kd.hr.hbp.formplugin.web.odc.perm;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.hr.entity.property.AdminOrgFieldProp;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.domain.odc.service.BizMserviceInvokeService;
import kd.hr.hbp.business.domain.odc.service.DataFilterService;
import kd.hr.hbp.business.domain.odc.util.FieldConfigMap;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.odc.DimValueResultDTO;
import kd.hr.hbp.common.odc.FieldNameInfo;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public final class CommonPermissionEdit extends HRDataBaseEdit implements BeforeF7SelectListener {
    private static final Log LOG = LogFactory.getLog(CommonPermissionEdit.class);

    /**
     * Page cache key for the JSON form of the user's organisation permission result, so the
     * permission service is asked once per page.
     */
    private static final String ORGDESIGNPERM = "OrgdesignPerm";

    /**
     * Loaded lazily by getFieldInfo and kept for the life of the plugin, so its value map carries
     * ids from one event into the next.
     */
    private FieldNameInfo fieldNameInfo;

    /**
     * Data entity of the first change in the last propertyChanged; setModelValue skips any field
     * this entity lacks, so initCurEntity must set it before any cascade runs.
     */
    private DynamicObject curEntity;

    /**
     * Entry row recorded by initCurEntity; setModelValue and the entry refresh in propertyChanged
     * both use it.
     */
    private int rowIndex;

    // 按岗位列表控制
    private boolean evaluationjobisctr;

    /**
     * Resolves the field configuration from the view's entity id on first use and returns the same
     * instance afterwards.
     */
    private FieldNameInfo getFieldInfo() {
        if (fieldNameInfo == null) {
            String entityId = this.getView().getEntityId();
            fieldNameInfo = FieldConfigMap.getFieldName(entityId);
        }

        return fieldNameInfo;
    }

    /**
     * Fills the value map from the header and then from the lookup's entry row, so a field present
     * in both ends up with the row's id. For example, header 5 and row 9 leave 9 in the map.
     * Fields found in neither keep whatever the map already held.
     */
    private void initValue(BeforeF7SelectEvent evt) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String entryKey = ((BasedataEdit) evt.getSource()).getEntryKey();// 如果是分录，这里会有值
        int row = evt.getRow();// 如果是分录，这里会有值
        DynamicObject entry = null;

        // 如果是分录，定位当前分录
        if (HRStringUtils.isNotEmpty(entryKey) && row >= 0) {
            // Only reached when the lookup belongs to an entry and has a real row, so the index
            // refers to an existing element of that collection.
            entry = dataEntity.getDynamicObjectCollection(entryKey).get(row);
        }

        for (String fieldName : getFieldInfo().getFieldNames()) {

            if (dataEntity.containsProperty(fieldName)) {
                long value = getDynamicObjectFieldId(dataEntity, fieldName);
                getFieldInfo().getFieldValueMap().put(fieldName, value);
            }

            if (entry != null && entry.containsProperty(fieldName)) {
                long value = getDynamicObjectFieldId(entry, fieldName);
                getFieldInfo().getFieldValueMap().put(fieldName, value);
            }

        }

        LOG.info("beforef7_initvalue_data [" + getFieldInfo().toString() + "]");
    }

    /**
     * 记录变更的数据行，并读取当前字段值
     */
    private void initCurEntity(PropertyChangedArgs args) {
        // Only the first change in the set is used; its row and entity become the target of every
        // cascade write in this event.
        ChangeData changeData = args.getChangeSet()[0];

        this.curEntity = changeData.getDataEntity();

        DynamicObject dataEntity = this.getModel().getDataEntity();

        for (String fieldName : getFieldInfo().getFieldNames()) { // 获取现有控件值

            if (dataEntity.containsProperty(fieldName)) {
                long value = getDynamicObjectFieldId(dataEntity, fieldName);
                getFieldInfo().getFieldValueMap().put(fieldName, value);
            }

            // The row index is recorded only for entry fields; a header change leaves rowIndex at
            // its previous value.
            if (changeData.getRowIndex() >= 0 && curEntity.containsProperty(fieldName)) {
                long value = getDynamicObjectFieldId(this.curEntity, fieldName);
                getFieldInfo().getFieldValueMap().put(fieldName, value);
                this.rowIndex = changeData.getRowIndex(); // 定位是分录字段
            }
        }

        LOG.info("propertychanged_initvalue_data [" + getFieldInfo().toString() + "]");
    }

    /**
     * 注册需要管控基础数据事件监听
     *
     * @param e 事件对象
     */
    @Override
    public void registerListener(EventObject e) {
        // Attaches this plugin as the before-lookup listener on every configured field that has a
        // control on this view. Blank names and fields without a control are skipped.
        super.registerListener(e);
        for (String fieldName : getFieldInfo().getRegisterFieldNames()) {

            if (HRStringUtils.isEmpty(fieldName)) {
                continue;
            }

            BasedataEdit basedataEdit = this.getView().getControl(fieldName);
            if (basedataEdit != null) {
                basedataEdit.addBeforeF7SelectListener(this);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        // Lookups on fields outside the registered list open without any extra filtering.
        if (!getFieldInfo().getRegisterFieldNames().contains(fieldKey)) {
            return;
        }

        // The custom parameter value is cast directly to boolean, so it must be a Boolean when
        // present.
        this.evaluationjobisctr = (boolean) this.getView().getFormShowParameter().getCustomParams().getOrDefault("evaluationjobisctr", false);

        // initValue must run first because every filter step below reads ids from the value map
        // rather than from the model. Each setter then returns unless fieldKey is its own
        // configured field, so only the matching filters act.
        this.initValue(evt);
        this.setPositionFilter(evt, fieldKey);
        this.setJobFilter(evt, fieldKey);
        this.setJobGradeScmFilter(evt, fieldKey);
        this.setJobLevelScmFilter(evt, fieldKey);
        this.setJobGradeFilter(evt, fieldKey);
        this.setJobLevelFilter(evt, fieldKey);
        this.setJobScmFilter(evt, fieldKey);
    }

    /**
     * 岗位过滤
     *
     * @param evt      事件
     * @param fieldKey 字段标识
     */
    private void setPositionFilter(BeforeF7SelectEvent evt, String fieldKey) {
        // Limits the position lookup to the organisation chosen in the admin org field; with no
        // admin org chosen the list is left unfiltered.
        if (!HRStringUtils.equals(fieldKey, getFieldInfo().getPositionFieldName())) {
            return;
        }

        long adminorgId = getFieldInfo().getFieldValue(getFieldInfo().getAdminOrgFieldName());
        if (adminorgId != 0) {

            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorg");
            // The chosen admin org id is looked up to get its boid, and every filter and parameter
            // below uses that boid. For example, chosen id 1001 with boid 900 gives the filter
            // adminorg.id = 900.
            DynamicObject adminorg = serviceHelper.queryOriginalOne("id,boid", adminorgId);
            long adminorgBoid = adminorg.getLong("boid");

            evt.getFormShowParameter().setCustomParam("adminorg.id", adminorgBoid);

            // The same filter is both added to the event's custom filters and passed in serialized
            // form as a custom parameter, as the existing comment requires for panel fields.
            QFilter adminOrgFilter = new QFilter("adminorg.id", "=", adminorgBoid);
            this.addQFilter(evt, adminOrgFilter);
            // 面板字段，需要在事件中，设置customParam + bizQFilterKey
            evt.getFormShowParameter().setCustomParam("bizQFilterKey", adminOrgFilter.toSerializedString());

            List<Long> adminOrgIdList = new ArrayList<Long>();
            adminOrgIdList.add(adminorgBoid);
            evt.getFormShowParameter().setCustomParam("stdpos_applicableorg_lsit", adminOrgIdList);// 管理组织下可见岗位
        }
    }

    /**
     * 任职资格过滤
     *
     * @param evt      事件
     * @param fieldKey 字段标识
     */
    private void setJobFilter(BeforeF7SelectEvent evt, String fieldKey) {
        // Unlike the other job lookups, whether the org-design org is followed comes from the
        // field configuration instead of being fixed to true.
        if (!HRStringUtils.equals(fieldKey, getFieldInfo().getJobFieldName())) {
            return;
        }

        // 跟随参数：true=》任职资格主数据按业务组织过滤；false=》按当前用户的权限过滤
        this.setOrgDesignUseOrgId(evt, getFieldInfo().isFollowOrgDesign());
    }

    /**
     * 任职资格通用序列过滤（引用已定义任职资格的，需要按照任职资格通用岗位序列控制）
     *
     * @param evt      事件
     * @param fieldKey 字段标识
     */
    private void setJobGradeScmFilter(BeforeF7SelectEvent evt, String fieldKey) {
        // Always follows the org-design org. The extra filter from DataFilterService applies only
        // when evaluationjobisctr is false, and an empty filter adds nothing.
        if (!HRStringUtils.equals(fieldKey, getFieldInfo().getJobGradeScmFieldName())) {
            return;
        }

        // 跟随参数：true=》任职资格主数据按业务组织过滤；false=》按当前用户的权限过滤
        this.setOrgDesignUseOrgId(evt, true);

        if (!evaluationjobisctr) {
            // 按岗位列表控制，不使用联动控制
            QFilter filter = DataFilterService.getInstance().getQFilterWithJobGradeScm(getFieldInfo());
            if (!HRObjectUtils.isEmpty(filter)) {
                this.addQFilter(evt, filter);
            }
        }
    }

    /**
     * 任职资格等级通用序列过滤（引用已定义任职资格的，需要按照任职资格等级通用岗位序列控制）
     *
     * @param evt      事件
     * @param fieldKey 字段标识
     */
    private void setJobLevelScmFilter(BeforeF7SelectEvent evt, String fieldKey) {
        // Same pattern as the grade series lookup, using the level series field and its
        // DataFilterService filter.
        if (!HRStringUtils.equals(fieldKey, getFieldInfo().getJobLevelScmFieldName())) {
            return;
        }

        // 跟随参数：true=》任职资格主数据按业务组织过滤；false=》按当前用户的权限过滤
        this.setOrgDesignUseOrgId(evt, true);

        if (!evaluationjobisctr) {
            // 按岗位列表控制，不使用联动控制
            QFilter filter = DataFilterService.getInstance().getQFilterWithJobLevelScm(getFieldInfo());
            if (!HRObjectUtils.isEmpty(filter)) {
                this.addQFilter(evt, filter);
            }
        }

    }

    /**
     * 任职资格职等过滤
     *
     * @param evt      事件
     * @param fieldKey 字段标识
     */
    private void setJobGradeFilter(BeforeF7SelectEvent evt, String fieldKey) {
        // Two modes: with evaluationjobisctr the grade list is linked to the chosen grade series;
        // without it DataFilterService supplies the filter.
        if (!HRStringUtils.equals(fieldKey, getFieldInfo().getJobGradeFieldName())) {
            return;
        }

        // 跟随参数：true=》任职资格主数据按业务组织过滤；false=》按当前用户的权限过滤
        this.setOrgDesignUseOrgId(evt, true);

        if (evaluationjobisctr) {
            // 按岗位列表控制，使用联动控制
            long jobgradescmId = fieldNameInfo.getFieldValue(fieldNameInfo.getJobGradeScmFieldName());
            if (jobgradescmId != 0) {
                QFilter qFilter = new QFilter("jobgradescm.fbasedataid", "=", jobgradescmId);
                this.addQFilter(evt, qFilter);
            }
        } else {
            // 按岗位列表控制，不使用联动控制
            QFilter filter = DataFilterService.getInstance().getQFilterWithJobGrade(getFieldInfo());
            if (!HRObjectUtils.isEmpty(filter)) {
                this.addQFilter(evt, filter);
            }
        }
    }

    /**
     * 任职资格职级过滤
     *
     * @param evt      事件
     * @param fieldKey 字段标识
     */
    private void setJobLevelFilter(BeforeF7SelectEvent evt, String fieldKey) {
        // Mirrors setJobGradeFilter, linking levels to the chosen level series through
        // joblevelscm.fbasedataid.
        if (!HRStringUtils.equals(fieldKey, getFieldInfo().getJobLevelFieldName())) {
            return;
        }

        // 跟随参数：true=》任职资格主数据按业务组织过滤；false=》按当前用户的权限过滤
        this.setOrgDesignUseOrgId(evt, true);

        if (evaluationjobisctr) {
            // 按岗位列表控制，使用联动控制
            long jobLevelScmId = fieldNameInfo.getFieldValue(fieldNameInfo.getJobLevelScmFieldName());
            if (jobLevelScmId != 0) {
                QFilter qFilter = new QFilter("joblevelscm.fbasedataid", "=", jobLevelScmId);
                this.addQFilter(evt, qFilter);
            }
        } else {
            QFilter filter = DataFilterService.getInstance().getQFilterWithJobLevel(getFieldInfo());
            if (!HRObjectUtils.isEmpty(filter)) {
                this.addQFilter(evt, filter);
            }
        }
    }

    /**
     * 任职资格序列过滤
     *
     * @param evt      事件
     * @param fieldKey 字段标识
     */
    private void setJobScmFilter(BeforeF7SelectEvent evt, String fieldKey) {
        // Follows the org-design org; the DataFilterService series filter applies only when
        // evaluationjobisctr is false.
        if (!HRStringUtils.equals(fieldKey, getFieldInfo().getJobScmFieldName())) {
            return;
        }

        // 跟随参数：true=》任职资格主数据按业务组织过滤；false=》按当前用户的权限过滤
        this.setOrgDesignUseOrgId(evt, true);

        if (!evaluationjobisctr) {
            // 按岗位列表控制，不使用联动控制
            QFilter filter = DataFilterService.getInstance().getQFilterWithJobScm(getFieldInfo());
            if (!HRObjectUtils.isEmpty(filter)) {
                this.addQFilter(evt, filter);
            }
        }
    }

    /**
     * Returns the field's value only when the entity has the field and the value is a
     * DynamicObject; anything else gives null.
     */
    private DynamicObject getDynamicObjectValue(DynamicObject entity, String fieldName) {
        if (entity.containsProperty(fieldName)) {
            Object value = entity.get(fieldName);
            if (value instanceof DynamicObject) {
                return (DynamicObject) value;
            }
        }
        return null;
    }

    /**
     * Zero stands for empty throughout this class. Basedata values give their id and raw Long
     * values are returned as they are; a missing entity, missing field, null or any other type
     * gives 0.
     */
    private long getDynamicObjectFieldId(DynamicObject entity, String fieldName) {
        if (entity == null) {
            return 0;
        }

        if(!entity.containsProperty(fieldName)){
            return 0;
        }

        Object fieldValue = entity.get(fieldName);
        if (fieldValue == null) {
            return 0;
        } else if (fieldValue instanceof DynamicObject) {
            return ((DynamicObject) fieldValue).getLong("id");
        } else {
            return fieldValue instanceof Long ? (Long) fieldValue : 0L;
        }
    }

    /**
     * Reads a multi-select basedata field as a list of ids, dropping entries whose fbasedataid.id
     * is 0. Rows with ids 11, 0 and 12 give [11, 12]. A missing entity, missing field, null or any
     * non-collection value gives an empty list.
     */
    private List<Long> getMulDynamicObjectFieldIdList(DynamicObject entity, String fieldName) {
        List<Long> result = new ArrayList();
        if (entity == null) {
            return result;
        }

        if(!entity.containsProperty(fieldName)){
            return result;
        }

        Object fieldValue = entity.get(fieldName);
        if (fieldValue == null) {
            return result;
        } else if (fieldValue instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection)fieldValue).stream().filter(dyn -> dyn.getLong("fbasedataid.id") != 0).map(dyn -> dyn.getLong("fbasedataid.id")).collect(Collectors.toList());
        }

        return result;
    }

    /**
     * The first call asks DataFilterService with the entity, app and current user and caches the
     * result as JSON in the page cache. Later calls parse the cached copy, and an empty cache
     * entry counts as not yet cached.
     */
    private DimValueResultDTO getPermOrgList() {
        String entityNum = this.getView().getEntityId();
        String orgdesignPerm = this.getPageCache().get(ORGDESIGNPERM);
        if (!HRStringUtils.isEmpty(orgdesignPerm)) {
            DimValueResultDTO permResult = JSONObject.parseObject(orgdesignPerm, DimValueResultDTO.class);
            return permResult;
        } else {
            String appId = this.getView().getFormShowParameter().getAppId();
            long userId = RequestContext.getOrCreate().getCurrUserId();
            DimValueResultDTO permResult = DataFilterService.getInstance().getOrgDesignPerm(entityNum, appId, userId);

            this.getPageCache().put(ORGDESIGNPERM, JSONObject.toJSONString(permResult));
            return permResult;
        }
    }


    /**
     * 跟随跟组织方案参数，按业务组织过滤标志位
     */
    private void setOrgDesignUseOrgId(BeforeF7SelectEvent evt, boolean followOrgDesign) {
        // 跟随参数：true=》任职资格主数据按业务组织过滤；false=》按当前用户的权限过滤
        long orgdesignId = getFieldInfo().getFieldValue(getFieldInfo().getJobScmOrgFieldName());

        ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
        if (orgdesignId != 0 && followOrgDesign) {
            parameter.setUseOrgIds(Collections.singletonList(orgdesignId));
        } else {
            // Control-strategy filters are removed and the single use org reset only when the list
            // already carries filters; an empty or null filter list is left untouched.
            List<QFilter> qfilters = parameter.getListFilterParameter().getQFilters();
            if (!CollectionUtils.isEmpty(qfilters)) {
                qfilters.removeIf(qFilter -> HRStringUtils.equals("ctrlstrategy", qFilter.getProperty()));
                parameter.setUseOrgId(0L);
            }


            // 控制岗位套来源任职资格序列
            // 获取任职资格主数据下权限组织
            DimValueResultDTO dimValueWithSub = this.getPermOrgList();
            // A null result or one marked as covering all orgs leaves the use org list as it was.
            if (dimValueWithSub != null && !dimValueWithSub.isAll()) {
                parameter.setUseOrgIds(dimValueWithSub.getOrgIds());
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // The whole cascade can be switched off by the field configuration, and it reacts only to
        // the configured trigger fields.
        if (!getFieldInfo().isDoPropertychange()) {
            return;
        }

        String fieldKey = args.getProperty().getName();
        if (!getFieldInfo().getPropertyChangedFieldNames().contains(fieldKey)) {
            return;
        }

        // Must precede the cascades: it sets curEntity and rowIndex and refreshes the value map
        // that they read.
        this.initCurEntity(args);

        this.evaluationjobisctr = (boolean) this.getView().getFormShowParameter().getCustomParams().getOrDefault("evaluationjobisctr", false);

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

        // All cascade writes happen between beginInit and endInit, and the affected fields are
        // refreshed on the view explicitly below. Each setValueBy step returns unless fieldKey is
        // its own field.
        model.beginInit();

        this.setValueByPosition(fieldKey);

        this.setValueByJob(fieldKey);

        this.setValueByJobGradeScm(fieldKey);

        this.setValueByJobLevelScm(fieldKey);

        this.setValueByJobGrade(fieldKey);

        this.setValueByJobLevel(fieldKey);

        model.endInit();


        // An entry field refreshes only the recorded row of its entry; a header field refreshes
        // every configured field one by one.
        if (args.getProperty().getParent() instanceof EntryType) {
            this.getView().updateView(args.getProperty().getParent().getName(), this.rowIndex);
        } else {
            for (String keyFieldName : getFieldInfo().getFieldNames()) {
                this.getView().updateView(keyFieldName);
            }
        }
    }

    /**
     * A new position first clears the job-related fields, including the job itself. When a
     * position is chosen, its org, job and series are copied in and grade and level defaults are
     * filled; clearing the position leaves the fields empty.
     */
    private void setValueByPosition(String fieldKey) {
        if (!HRStringUtils.equals(fieldKey, getFieldInfo().getPositionFieldName())) {
            return;
        }

        // 待设置任职资格信息清空,岗位
        this.setNullWithJobInfo(true);

        long positionId = getFieldInfo().getFieldValue(fieldKey);

        if (positionId == 0) {
            return;
        }

        // 获取岗位的信息
        DynamicObject positionDy = BizMserviceInvokeService.getInstance().getHrPositionSingle(positionId);

        // 自定义岗位时，管理组织同步岗位的管理组织
        if (positionDy != null) {
            // Only non-standard positions push their admin org onto the form. When the admin org
            // field returns plain ids, the position's admin org is first mapped through its
            // sourcevid.
            if (!positionDy.getBoolean("isstandardpos")) {
                long toSetAdminOrgId = positionDy.getLong("adminorg.id");
                IDataEntityProperty adminorgProp = this.getModel().getProperty(getFieldInfo().getAdminOrgFieldName());
                if (adminorgProp instanceof AdminOrgFieldProp) {
                    String returnType = ((AdminOrgFieldProp) adminorgProp).getReturnType();
                    if (HRStringUtils.equals(returnType, "id")) {
                        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorg");
                        DynamicObject adminorg = serviceHelper.queryOriginalOne("sourcevid", toSetAdminOrgId);
                        toSetAdminOrgId = adminorg.getLong("sourcevid");
                    }
                }

                setModelValue(getFieldInfo().getAdminOrgFieldName(), toSetAdminOrgId);
            }

            setModelValue(getFieldInfo().getJobScmOrgFieldName(), positionDy.get("org"));
            setModelValue(getFieldInfo().getJobFieldName(), positionDy.get("job"));

            // 岗位序列
            setModelValue(getFieldInfo().getJobScmFieldName(), positionDy.get("jobscm"));

            // The grade and level series are copied from the position only when evaluationjobisctr
            // is false.
            if (!evaluationjobisctr) {
                // 按岗位列表控制，不使用联动控制
                // 岗位等级
                setModelValue(getFieldInfo().getJobLevelScmFieldName(), positionDy.get("joblevelscm"));

                // 岗位职等
                setModelValue(getFieldInfo().getJobGradeScmFieldName(), positionDy.get("jobgradescm"));
            }

            this.setJobleveGradeWhenOnlyOne();
        }
    }

    private void setValueByJob(String fieldKey) {
        // 岗位字段改变
        if (!HRStringUtils.equals(fieldKey, getFieldInfo().getJobFieldName())) {
            return;
        }

        // 岗位和岗位套
        if (getFieldInfo().getFieldValue(getFieldInfo().getPositionFieldName()) == 0) {
            // 待设置岗位信息清空,不包含岗位
            this.setNullWithJobInfo(false);
        }

        // Defaults are derived only when a job is actually chosen; clearing the job stops after
        // the reset above.
        long jobId = getFieldInfo().getFieldValue(fieldKey);
        if (jobId == 0) {
            return;
        }

        this.setJobleveGradeWhenOnlyOne();
    }

    /**
     * Keeps the current grade only if one of its grade series ids equals the new series id. For
     * example, a grade with series [11, 12] survives a change to 12 and is cleared by a change to
     * 13. Clearing the series gives 0, which the id list never contains, so the grade is cleared
     * too.
     */
    private void setValueByJobGradeScm(String fieldKey) {
        // 任职资格通用岗位序列值变更
        if (!HRStringUtils.equals(fieldKey, getFieldInfo().getJobGradeScmFieldName())) {
            return;
        }

        DynamicObject jobgrade = this.getDynamicObjectValue(this.curEntity, getFieldInfo().getJobGradeFieldName());
        if (jobgrade == null) {
            return;
        }

        if(this.getMulDynamicObjectFieldIdList(jobgrade, "jobgradescm").contains(getFieldInfo().getFieldValue(fieldKey))) {
            return;
        }

        // 任职资格职等在按岗位列表控制上,且其设置的任职资格通用岗位序列不等于当前序列
        this.setModelValue(getFieldInfo().getJobGradeFieldName(), null);
    }

    /**
     * Same rule as for grade series: the current level is cleared unless its joblevelscm list
     * contains the new level series id.
     */
    private void setValueByJobLevelScm(String fieldKey) {
        // 任职资格等级
        if (!HRStringUtils.equals(fieldKey, getFieldInfo().getJobLevelScmFieldName())) {
            return;
        }

        DynamicObject joblevel = this.getDynamicObjectValue(this.curEntity, getFieldInfo().getJobLevelFieldName());
        if (joblevel == null) {
            return;
        }

        if(this.getMulDynamicObjectFieldIdList(joblevel, "joblevelscm").contains(getFieldInfo().getFieldValue(fieldKey))) {
            return;
        }

        // 任职资格职级在按岗位列表控制上,且其设置的任职资格通用岗位序列不等于当前序列
        this.setModelValue(getFieldInfo().getJobLevelFieldName(), null);
    }

    /**
     * Derives the grade series from the newly chosen grade. No series clears the field, exactly
     * one is set, and two or more leave the current value alone. For example, [12] sets 12 and
     * [12, 13] changes nothing.
     */
    private void setValueByJobGrade(String fieldKey) {
        // 任职资格职等
        if (!HRStringUtils.equals(fieldKey, getFieldInfo().getJobGradeFieldName())) {
            return;
        }

        DynamicObject jobgradeNew = this.curEntity.getDynamicObject(fieldKey);
        if (jobgradeNew == null) {
            return;
        }

        // 任职资格通用岗位序列
        List<Long> jobgradescmNew = this.getMulDynamicObjectFieldIdList(jobgradeNew, "jobgradescm");
        if (jobgradescmNew.size() == 0) {
            // 任职资格主数据选择非通用岗位序列
            this.setModelValue(getFieldInfo().getJobGradeScmFieldName(), null);
        } else if (jobgradescmNew.size() == 1) {
            // 任职资格主数据选择一个通用岗位序列
            this.setModelValue(getFieldInfo().getJobGradeScmFieldName(), jobgradescmNew.get(0));
        }
    }

    /**
     * Same derivation for the level series from the newly chosen level's joblevelscm list.
     */
    private void setValueByJobLevel(String fieldKey) {
        // 任职资格职级
        if (!HRStringUtils.equals(fieldKey, getFieldInfo().getJobLevelFieldName())) {
            return;
        }

        DynamicObject joblevelNew = this.curEntity.getDynamicObject(fieldKey);
        if (joblevelNew == null) {
            return;
        }

        // 任职资格等级通用岗位序列
        List<Long> joblevelscmNew = this.getMulDynamicObjectFieldIdList(joblevelNew, "joblevelscm");
        if (joblevelscmNew.size() == 0) {
            // 任职资格主数据选择非通用岗位序列
            this.setModelValue(getFieldInfo().getJobLevelScmFieldName(), null);
        } else if (joblevelscmNew.size() == 1) {
            // 任职资格主数据选择一个通用岗位序列
            this.setModelValue(getFieldInfo().getJobLevelScmFieldName(), joblevelscmNew.get(0));
        }
    }

    /**
     * 待设置任职资格信息清空
     *
     * @param clearJob 是否清除岗位
     */
    private void setNullWithJobInfo(boolean clearJob) {
        // The position cascade passes true so the job is cleared as well; the job cascade passes
        // false to keep the job the user just picked.
        if (clearJob) {
            this.setModelValue(getFieldInfo().getJobFieldName(), null);
        }

        // 清空岗位套
        setModelValue(getFieldInfo().getJobScmOrgFieldName(), null);

        // 清空岗位序列
        this.setModelValue(getFieldInfo().getJobScmFieldName(), null);

        // Grade and level fields and their series are cleared only when evaluationjobisctr is
        // false; otherwise they are left as they are.
        if (!evaluationjobisctr) {
            // 按岗位列表控制，不使用联动控制

            // 清空职等序列
            this.setModelValue(getFieldInfo().getJobGradeScmFieldName(), null);

            // 清空等级序列
            this.setModelValue(getFieldInfo().getJobLevelScmFieldName(), null);

            // 清空岗位职等
            this.setModelValue(getFieldInfo().getJobGradeFieldName(), null);

            // 清空岗位等级
            this.setModelValue(getFieldInfo().getJobLevelFieldName(), null);
        }
    }

    /**
     * Skips fields the changed entity lacks and writes a Long 0 as null. It writes without a row
     * index when rowIndex is 0 and to rowIndex otherwise. The value map is then updated through
     * getLongValOfCustomParam, so a DynamicObject with id 42 stores 42 and null stores 0.
     */
    private void setModelValue(String fieldName, Object value) {
        if (!curEntity.containsProperty(fieldName)) {
            return;
        }

        if (this.rowIndex == 0) {
            if (value instanceof Long && ((Long) value) == 0) {
                this.getModel().setValue(fieldName, null);
            } else {
                this.getModel().setValue(fieldName, value);
            }

        } else {
            if (value instanceof Long && ((Long) value) == 0) {
                this.getModel().setValue(fieldName, null, rowIndex);
            } else {
                this.getModel().setValue(fieldName, value, rowIndex);
            }
        }

        // 同步更新字段值
        getFieldInfo().getFieldValueMap().put(fieldName, getLongValOfCustomParam(value));
    }

    /**
     * Fills defaults from the chosen job and position. Without a position, the job scm org comes
     * from the job's createOrg, and an empty series is set when the job has exactly one. Unless
     * evaluationjobisctr is set, both grade and level series are then filled when both are empty.
     * A grade or level is then set only when exactly one candidate exists.
     */
    private void setJobleveGradeWhenOnlyOne() {
        long positionId = getFieldInfo().getFieldValue(getFieldInfo().getPositionFieldName());
        long jobId = getFieldInfo().getFieldValue(getFieldInfo().getJobFieldName());
        Map<String, Object> jobInfoMap = new HashMap<>();
        if (jobId != 0) {
            // 获取任职资格等级通用岗位序列id、任职资格职等通用岗位序列id、职等、职级、岗位套
            Map<Long, Map<String, Object>> resultMap = BizMserviceInvokeService.getInstance().getJobLevelGradeRangeInfoByJobIds(ImmutableList.of(jobId));
            // A job missing from the service result leaves jobInfoMap null, and every later use of
            // it is guarded.
            jobInfoMap = resultMap.get(jobId);
        }
        long jobscmId = getFieldInfo().getFieldValue(getFieldInfo().getJobScmFieldName());
        // 岗位来源岗位套，所以需要联动取值
        if (jobInfoMap != null) {
            if (positionId == 0 && jobId != 0) {
                // 设置岗位套
                this.setModelValue(getFieldInfo().getJobScmOrgFieldName(), getLongValOfCustomParam(jobInfoMap.get("createOrg")));
            }
            if (jobscmId == 0) {
                // 设置岗位序列
                Object jobscms = jobInfoMap.get("jobscms");
                // The series is set only when the job lists exactly one; with several the choice
                // is left to the user.
                if (jobscms instanceof DynamicObjectCollection && ((DynamicObjectCollection) jobscms).size() == 1) {
                    jobscmId = ((DynamicObject) ((DynamicObjectCollection) jobscms).get(0)).getLong("fbasedataid.id");
                    this.setModelValue(getFieldInfo().getJobScmFieldName(), jobscmId);
                }
            }
        }

        // With evaluationjobisctr the grade and level defaults below are skipped.
        if (evaluationjobisctr) {
            // 任职资格按岗位列表控制
            return;
        }

        // 任职资格等级字段
        long joblevelscmId = getFieldInfo().getFieldValue(getFieldInfo().getJobLevelScmFieldName());
        // 任职资格职等字段
        long jobgradescmId = getFieldInfo().getFieldValue(getFieldInfo().getJobGradeScmFieldName());
        // Series defaults are applied only when both series fields are empty, so a series already
        // set on either is never overwritten.
        if (joblevelscmId == 0 && jobgradescmId == 0) {
            if (jobInfoMap != null) {
                // 任职资格等级通用岗位序列
                joblevelscmId = getLongValOfCustomParam(jobInfoMap.get("joblevelScmid"));
                // 任职资格职等通用岗位序列
                jobgradescmId = getLongValOfCustomParam(jobInfoMap.get("jobgradeScmid"));
                this.setModelValue(getFieldInfo().getJobLevelScmFieldName(), joblevelscmId);
                this.setModelValue(getFieldInfo().getJobGradeScmFieldName(), jobgradescmId);
            }
        }

        // 按岗位获取职等、职级范围，没有时取任职资格下的范围
        Map<String, Object> levelGradeMap = new HashMap<>();
        // Position ranges take priority. When no position is chosen or the service returns
        // nothing, levelGradeMap stays empty and the job's ranges are used below.
        if(positionId != 0){
            Map<Long, Object> jobInfoByPosMap = BizMserviceInvokeService.getInstance().queryJobLevelAndJobGradeByPositionIds(ImmutableList.of(positionId));
            if(!CollectionUtils.isEmpty(jobInfoByPosMap)){
                levelGradeMap = (Map)jobInfoByPosMap.get(positionId);
            }
        }

        List<DynamicObject> jobGrades = getJobGrade(levelGradeMap);
        if (CollectionUtils.isEmpty(jobGrades) && jobInfoMap != null) {
            jobGrades = (List) jobInfoMap.get("jobgradeRanges");
        }
        // Only a single candidate is auto-selected. For example, the position gives no grades and
        // the job gives one grade with id 77, so 77 is set; two candidates leave the field as it
        // is.
        if (!CollectionUtils.isEmpty(jobGrades) && jobGrades.size() == 1) {
            this.setModelValue(getFieldInfo().getJobGradeFieldName(), jobGrades.get(0).get("id"));
        }

        List<DynamicObject> jobleves = getJobLevel(levelGradeMap);
        if (CollectionUtils.isEmpty(jobleves) && jobInfoMap != null) {
            jobleves = (List) jobInfoMap.get("joblevelRanges");
        }
        if (!CollectionUtils.isEmpty(jobleves) && jobleves.size() == 1) {
            this.setModelValue(getFieldInfo().getJobLevelFieldName(), jobleves.get(0).get("id"));
        }
    }


    /**
     * Converts a loose value to an id: null gives 0, Long as is, and a DynamicObject gives its id.
     * Anything else is parsed from its string form, so "123" gives 123 and non-numeric text throws
     * NumberFormatException.
     */
    private static long getLongValOfCustomParam(Object object) {
        if (object == null) {
            return 0L;
        } else if (object instanceof Long) {
            return (Long) object;
        } else if (object instanceof DynamicObject) {
            return ((DynamicObject) object).getLong("id");
        } else {
            return Long.parseLong(object.toString());
        }
    }

    /**
     * Returns the position's jobLevelData list, or a new empty list when the map or that entry is
     * empty.
     */
    private List<DynamicObject> getJobLevel(Map<String, Object> levelGradeMap) {
        if (!ObjectUtils.isEmpty(levelGradeMap) && !ObjectUtils.isEmpty(levelGradeMap.get("jobLevelData"))) {
            return (List<DynamicObject>) levelGradeMap.get("jobLevelData");
        } else {
            return new ArrayList(2);
        }
    }

    /**
     * Returns the position's jobGradeData list, or a new empty list when the map or that entry is
     * empty.
     */
    private List<DynamicObject> getJobGrade(Map<String, Object> levelGradeMap) {
        if (!ObjectUtils.isEmpty(levelGradeMap) && !ObjectUtils.isEmpty(levelGradeMap.get("jobGradeData"))) {
            return (List<DynamicObject>) levelGradeMap.get("jobGradeData");
        } else {
            return new ArrayList(2);
        }
    }

    /**
     * Null filters are ignored. With no existing list, a new one-element list is installed; when
     * the existing list is an ArrayList, the filter is appended so earlier filters stay.
     */
    private void addQFilter(BeforeF7SelectEvent evt, QFilter qFilter) {
        if (qFilter == null) {
            return;
        }

        List<QFilter> oldList = evt.getCustomQFilters();
        List<QFilter> list = new ArrayList<QFilter>();
        list.add(qFilter);
        if (oldList == null) {
            evt.setCustomQFilters(list);
        } else if (oldList instanceof ArrayList) {
            oldList.addAll(list);
        }
    }
}
