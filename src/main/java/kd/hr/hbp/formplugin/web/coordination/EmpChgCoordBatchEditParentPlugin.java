/*
 * Backs a batch-edit form that reads the target entity number and a JSON list of selected record
 * ids from the form's custom show parameters. It decides which fields to load and turns the edited
 * grid rows back into entity data for saving or running operations. The field list comes from the
 * page cache if a subclass stored one there. Otherwise it is worked out from the grid's columns
 * plus a fixed default set. getOperateData hands the grid rows, both field lists and the ids to
 * the batch-edit service, which builds the objects.
 */
package kd.hr.hbp.formplugin.web.coordination;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.service.coordination.EmpChgCoordBatchEditService;
import kd.hr.hbp.common.constants.coordination.EmpChangeCoordinationConstants;
import kd.hr.hbp.common.util.HRStringUtils;

public class EmpChgCoordBatchEditParentPlugin extends AbstractFormPlugin implements EmpChangeCoordinationConstants {

    protected static final String PARAM_SELECT_IDS = "selectIds";
    protected static final String PARAM_ENTITY = "entityNumber";

    protected static final String ENTRY = "entryentity";

    protected static final String CACHE_KEY_QUERY_FIELDS = "queryFields";
    /**
     * Always merged into the derived field list and also passed separately to the service, so
     * these four fields are loaded even when the grid has no column for them.
     */
    private static final List<String> defaultQueryFields = Stream.of(
            "id", "employeev", "assignment", "coordruleparam").collect(Collectors.toList());

    protected String getEntityNumber() {
        return (String) this.getView().getFormShowParameter().getCustomParam(PARAM_ENTITY);
    }

    protected List<Long> getSelectIds() {
        String selectIdStr = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_SELECT_IDS);
        // The id list is parsed from the JSON parameter again on every call rather than held in a
        // field.
        return SerializationUtils.fromJsonStringToList(selectIdStr, Long.class);
    }

    protected List<String> getQueryFields() {
        // 优先从缓存取
        String queryFieldsStr = this.getPageCache().get(CACHE_KEY_QUERY_FIELDS);
        // 如果缓存没有，则取分录表格中的字段
        if (HRStringUtils.isEmpty(queryFieldsStr)) {
            // The grid's column keys are the starting point for which entity fields to load.
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTRY);
            List<FieldEdit> entryFields = entryGrid.getFieldEdits();

            // Collecting into a Set drops keys that occur twice, including a column that also
            // appears in the default list; the resulting order is not defined.
            Set<String> queryFields =
                    entryFields.stream().map(FieldEdit::getFieldKey).collect(Collectors.toSet());

            // 行政组织、职位不作为查询字段
            queryFields.remove("adminorg");
            // The subclass fills these two columns from the coordruleparam object's adminorg_c and
            // position_c values, so they are not loaded as entity fields.
            queryFields.remove("position");

            queryFields.addAll(defaultQueryFields);
            // Example: columns {employeev, adminorg, remark} give {employeev, remark, id,
            // assignment, coordruleparam} in some order. This result is not cached here, so it is
            // worked out again on each call until setQueryFields stores a list.
            return new ArrayList<>(queryFields);
        }
        // A list stored by setQueryFields takes precedence over the grid-derived list.
        return SerializationUtils.fromJsonString(queryFieldsStr, List.class);
    }

    protected void setQueryFields(List<String> queryFields) {
        // 存入缓存
        this.getPageCache().put(CACHE_KEY_QUERY_FIELDS, SerializationUtils.toJsonString(queryFields));
    }

    /**
     * Loads the field list first, then passes the current grid rows, so edits the user made in the
     * grid go into the objects that are built.
     */
    protected DynamicObject[] getOperateData(List<Long> selectIds) {
        List<String> queryFields = getQueryFields();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY);
        return EmpChgCoordBatchEditService.getOperateData(selectIds, getEntityNumber(), entryEntity, queryFields, defaultQueryFields);
    }
}
