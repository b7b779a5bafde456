/*
 * Builds a read-only table comparing a coordination change record's values before and after the
 * change. beforeBindData loads the rule parameter row named by the form's custom parameters.
 * setChangeInfoEntry then rebuilds the before and after objects from the change record and the
 * stored JSON, and fills the "entryentity" grid. Plain fields get one row each. Each child-entry
 * collection gets one row per child row. Rows whose before and after text match are collected and
 * deleted at the end. Finally, the change mode decides which value columns stay visible.
 */
package kd.hr.hbp.formplugin.web.coordination;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.coordination.util.CoordDynamicObjValDisplayUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.hpfs.chgrecord.serialization.CustomDynamicObjectJsonSerializer;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 联动变动详情查看页面
 *
 */
public final class EmpChgCoordUpdateDetailPlugin extends AbstractFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(EmpChgCoordUpdateDetailPlugin.class);
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String COL_FIELD = "field";
    private static final String COL_AFTER_NEW = "afternew";
    private static final String COL_BEFORE_MODIFY = "beforemodify";
    private static final String COL_AFTER_MODIFY = "aftermodify";
    private static final String COL_BEFORE_DELETE = "beforedelete";

    @Override
    public void beforeBindData(final EventObject e){
        super.beforeBindData(e);
        // Both custom parameters must be supplied by the opener; the primary key is parsed with
        // Long.parseLong, so a null or non-numeric value throws NumberFormatException.
        final String coordRuleParamEntityId = (String) getView().getFormShowParameter().getCustomParam("coordRuleParamEntityId");
        final String coordRuleParamPk = (String) getView().getFormShowParameter().getCustomParam("coordRuleParamPk");
        final DynamicObject coordRuleParamDy = queryCoordRuleParam(coordRuleParamEntityId, coordRuleParamPk);
        final String changeMode = coordRuleParamDy.getString("chgmode");
        // The grid is filled before the column visibility is set. Every row writes all four value
        // columns, so the switch only chooses which of them the user sees.
        setChangeInfoEntry(changeMode, coordRuleParamDy);
        switch (changeMode) {
            // Mode "0" shows only afternew, mode "1" shows the beforemodify/aftermodify pair, and
            // mode "2" shows only beforedelete; any other value leaves all columns visible.
            case "0":
                getView().setVisible(Boolean.FALSE, new String[]{COL_BEFORE_MODIFY, COL_AFTER_MODIFY, COL_BEFORE_DELETE});
                break;
            case "1":
                getView().setVisible(Boolean.FALSE, COL_AFTER_NEW, COL_BEFORE_DELETE);
                break;
            case "2":
                getView().setVisible(Boolean.FALSE, COL_BEFORE_MODIFY, COL_AFTER_MODIFY, COL_AFTER_NEW);
                break;
            default:break;
        }
    }

    /**
     * Rebuilds before and/or after according to changeMode, then fills the grid through the two
     * handle methods. If the change record id is 0 or the record cannot be loaded, it logs and
     * returns, leaving the grid empty.
     */
    private void setChangeInfoEntry(final String changeMode, final DynamicObject coordRuleParamDy) {
        final String dataBefore = coordRuleParamDy.getString("databefore");
        final String dataAfter = coordRuleParamDy.getString("dataafter");
        // chgobjecttype must be set on the parameter row; its number is passed to the deserializer
        // together with the loaded chgrecord.
        final String objectType = coordRuleParamDy.getDynamicObject("chgobjecttype").getString("number");
        final long chgrecordId = coordRuleParamDy.getLong("chgrecordid");
        if (chgrecordId == 0L) {
            LOGGER.error("chgrecordId is null.");
            return;
        }
        final HRBaseServiceHelper chgrecordHelper = new HRBaseServiceHelper(
                "hpfs_chgrecord");
        final DynamicObject chgrecord = chgrecordHelper.loadOne(chgrecordId);
        if (chgrecord == null) {
            LOGGER.error("chgrecord is null, chgrecordId = {}", chgrecordId);
            return;
        }
        DynamicObject before = null;
        DynamicObject after = null;
        // Starts as an empty list, so if neither object can be parsed, no rows are produced.
        List<IDataEntityProperty> propertyList = Lists.newArrayListWithCapacity(10);
        // Mode "1" deserializes both sides. The field list is taken from after when it parses, and
        // from before only as a fallback.
        if (HRStringUtils.equals(changeMode, "0") || HRStringUtils.equals(changeMode, "1")) {
            try {
                after = CustomDynamicObjectJsonSerializer.parseDynamicObjectJson(chgrecord, dataAfter,
                        objectType);
            } catch (Exception exception) {
                LOGGER.error(exception);
                // Any parse failure is logged and turned into a user-facing business exception,
                // which stops the whole page bind.
                throw new KDBizException(ResManager.loadKDString("变动记录反序列化失败。", "", "", new Object[0]));
            }
            if (after != null) {
                propertyList = this.filterProperties(after.getDataEntityType().getProperties());
            }
        }
        if (HRStringUtils.equals(changeMode, "2") || HRStringUtils.equals(changeMode, "1")) {
            try {
                before = CustomDynamicObjectJsonSerializer.parseDynamicObjectJson(chgrecord, dataBefore,
                        objectType);
            } catch (Exception exception) {
                LOGGER.error(exception);
                throw new KDBizException(ResManager.loadKDString("变动记录反序列化失败。", "", "", new Object[0]));
            }
            // The before object's fields are used only when after gave none, such as in mode "2"
            // or when after is null.
            if (before != null && propertyList.isEmpty()) {
                propertyList = this.filterProperties(before.getDataEntityType().getProperties());
            }
        }

        final List<EntryProp> entryProps = Lists.newArrayListWithCapacity(10);
        final List<IDataEntityProperty> notEntryProps = Lists.newArrayListWithCapacity(10);
        // Properties are split so that flat fields fill the first rows and entry collections are
        // appended after them.
        for (IDataEntityProperty prop : propertyList) {
            if (prop instanceof EntryProp) {
                entryProps.add((EntryProp) prop);
            } else {
                notEntryProps.add(prop);
            }
        }

        // Indexes are only collected here and deleted in one call at the end. handleEntryProp
        // takes its start index from the current row count, so deleting earlier would shift the
        // positions it writes to.
        final List<Integer> removeRowIndexes = Lists.newArrayListWithCapacity(10);
        // 处理非分录字段
        this.handleNotEntryProp(before, after, notEntryProps, removeRowIndexes);
        // 处理分录字段
        this.handleEntryProp(before, after, entryProps, removeRowIndexes);
        // 删除变更前后值相同的行
        if (!removeRowIndexes.isEmpty()) {
            this.getModel().deleteEntryRows(ENTRY_ENTITY, removeRowIndexes.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    /**
     * 处理非分录字段
     *
     * @param before 变更前数据
     * @param after 变更后数据
     * @param notEntryProps 非分录字段
     * @param removeRowIndexes 删除行索引
     */
    private void handleNotEntryProp(final DynamicObject before, final DynamicObject after, final List<IDataEntityProperty> notEntryProps, final List<Integer> removeRowIndexes) {
        // With no flat fields, no rows are created here, and handleEntryProp starts at whatever
        // row count the grid already has.
        if (notEntryProps.size() == 0) {
            return;
        }
        // Creates notEntryProps.size() - 1 new rows, and then writes rows 0 to size - 1.
        this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, notEntryProps.size() - 1);
        for (int i = 0; i < notEntryProps.size(); i++) {
            this.getModel().setValue(COL_FIELD, notEntryProps.get(i).getDisplayName().getLocaleValue(), i);
            final String fieldNum = notEntryProps.get(i).getName();
            String beforeVal = "";
            String afterVal = "";
            // A missing side stays as the empty string. In mode "0", a field whose after value
            // also displays as "" therefore compares equal and is removed.
            if (before != null) {
                beforeVal = CoordDynamicObjValDisplayUtil.getDynamicObjectValueForString(before, fieldNum);
            }
            if (after != null) {
                afterVal = CoordDynamicObjValDisplayUtil.getDynamicObjectValueForString(after, fieldNum);
            }
            // Comparison is on the display strings. For example, before "A" and after "A" queue
            // row i for deletion, while "A" and "B" keep it.
            if (HRStringUtils.equals(beforeVal, afterVal)) {
                removeRowIndexes.add(i);
            }
            // The same before text goes into both before columns, and the same after text into
            // both after columns, so any visibility mode shows the right pair.
            this.getModel().setValue(COL_BEFORE_DELETE, beforeVal, i);
            this.getModel().setValue(COL_BEFORE_MODIFY, beforeVal, i);
            this.getModel().setValue(COL_AFTER_MODIFY, afterVal, i);
            this.getModel().setValue(COL_AFTER_NEW, afterVal, i);
        }
    }

    /**
     * 处理分录字段
     *
     * @param before 变更前数据
     * @param after 变更后数据
     * @param entryProps 分录字段
     * @param removeRowIndexes 删除行索引
     */
    private void handleEntryProp(final DynamicObject before, final DynamicObject after, final List<EntryProp> entryProps, final List<Integer> removeRowIndexes) {
        // Each entry collection appends size = max(beforeSize, afterSize) rows after the rows
        // already in the grid, and a row for each new after row past them. An empty collection on
        // both sides adds nothing.
        for (EntryProp entryProp : entryProps) {
            // index is the current row count, so this entry's rows start right after everything
            // written so far.
            int index = this.getModel().getEntryEntity(ENTRY_ENTITY).size();
            final String entryNum = entryProp.getName();
            final String entryDisplayName = entryProp.getDisplayName().getLocaleValue();
            int beforeSize = before == null ? 0 : before.getDynamicObjectCollection(entryNum).size();
            int afterSize = after == null ? 0 : after.getDynamicObjectCollection(entryNum).size();
            int size = Math.max(beforeSize, afterSize);
            if (size == 0) {
                continue;
            }
            this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, size);
            // 新增分录
            if (after != null && before == null) {
                final DynamicObjectCollection entryCol = after.getDynamicObjectCollection(entryNum);
                final DataEntityPropertyCollection entryFields = entryCol.getDynamicObjectType().getProperties();
                for (int i = 0; i < entryCol.size(); i++) {
                    final DynamicObject row = entryCol.get(i);
                    this.getModel().setValue(COL_FIELD, entryDisplayName, index + i);
                    String entryRowValue = this.getEntryRowValue(row, entryFields);
                    this.getModel().setValue(COL_AFTER_NEW, entryRowValue, index + i);
                }
            }
            // 删除分录
            if (before != null && after == null) {
                final DynamicObjectCollection entryCol = before.getDynamicObjectCollection(entryNum);
                final DataEntityPropertyCollection entryFields = entryCol.getDynamicObjectType().getProperties();
                for (int i = 0; i < entryCol.size(); i++) {
                    final DynamicObject row = entryCol.get(i);
                    this.getModel().setValue(COL_FIELD, entryDisplayName, index + i);
                    String entryRowValue = this.getEntryRowValue(row, entryFields);
                    this.getModel().setValue(COL_BEFORE_DELETE, entryRowValue, index + i);
                }
            }
            // 修改分录，遍历 before 分录中的行，判断 after 中有无匹配 id 的行，有则比较，无则保持
            // 遍历 after 分录中的行，如果 before 中没有匹配 id 的行，则添加为新增行，有则保持
            if (before != null && after != null) {
                final DynamicObjectCollection beforeEntryCol = before.getDynamicObjectCollection(entryNum);
                final Map<Long, DynamicObject> beforeEntryMap =
                        beforeEntryCol.stream().collect(Collectors.toMap(row -> row.getLong("id"), Function.identity()));
                final DynamicObjectCollection afterEntryCol = after.getDynamicObjectCollection(entryNum);
                final Map<Long, DynamicObject> afterEntryMap =
                        afterEntryCol.stream().collect(Collectors.toMap(row -> row.getLong("id"), Function.identity()));
                // The before collection's field set is used to format rows from both sides, so
                // both sides must expose the same child fields.
                final DataEntityPropertyCollection entryFields = beforeEntryCol.getDynamicObjectType().getProperties();
                // Before rows take positions index to index + beforeSize - 1. A before row with no
                // matching after id keeps an empty aftermodify.
                for (int i = 0; i < beforeEntryCol.size(); i++) {
                    final DynamicObject beforeRow = beforeEntryCol.get(i);
                    long beforeId = beforeRow.getLong("id");
                    this.getModel().setValue(COL_FIELD, entryDisplayName, index + i);
                    String beforeEntryRowValue = this.getEntryRowValue(beforeRow, entryFields);
                    this.getModel().setValue(COL_BEFORE_MODIFY, beforeEntryRowValue, index + i);
                    final DynamicObject afterRow = afterEntryMap.get(beforeId);
                    if (afterRow == null) {
                        continue;
                    }
                    String afterEntryRowValue = this.getEntryRowValue(afterRow, entryFields);
                    // An unchanged child row is queued for deletion by its absolute grid index,
                    // index + i.
                    if (HRStringUtils.equals(beforeEntryRowValue, afterEntryRowValue)) {
                        removeRowIndexes.add(index + i);
                    }
                    this.getModel().setValue(COL_AFTER_MODIFY, afterEntryRowValue, index + i);
                }
                // After rows that are new follow the before rows one after another, a grid row
                // added for each past the rows created above. For example, with index 5, before
                // ids {1, 2} and after ids {2, 3}, id 3 is written to row 5 + 2 = 7, an added row.
                index += beforeEntryCol.size();
                for (int i = 0; i < afterEntryCol.size(); i++) {
                    final DynamicObject afterRow = afterEntryCol.get(i);
                    long afterId = afterRow.getLong("id");
                    if (!beforeEntryMap.containsKey(afterId)) {
                        if (index == this.getModel().getEntryEntity(ENTRY_ENTITY).size()) {
                            this.getModel().createNewEntryRow(ENTRY_ENTITY);
                        }
                        this.getModel().setValue(COL_FIELD, entryDisplayName, index);
                        String afterEntryRowValue = this.getEntryRowValue(afterRow, entryFields);
                        this.getModel().setValue(COL_AFTER_MODIFY, afterEntryRowValue, index++);
                    }
                }
            }
        }
    }

    /**
     * 获取分录行值
     *
     * @param row 分录行
     * @param entryFields 分录字段
     * @return 分录行值
     */
    private String getEntryRowValue(final DynamicObject row, final DataEntityPropertyCollection entryFields) {
        final List<String> resultValues = Lists.newArrayListWithCapacity(10);
        for (final IDataEntityProperty entryField : entryFields) {
            final String fieldNum = entryField.getName();
            // Skips the id, seq, entryboid-prefixed and _id-suffixed fields. This keeps the row
            // text independent of keys and ordering.
            if (HRStringUtils.equals(fieldNum, "id") ||
                    HRStringUtils.equals(fieldNum, "seq") ||
                    fieldNum.startsWith("entryboid") ||
                    fieldNum.endsWith("_id")) {
                continue;
            }
            final String displayName = entryField.getDisplayName().getLocaleValue();
            // Fields without a display name are left out of both the text and the comparison.
            if (HRStringUtils.isEmpty(displayName)) {
                continue;
            }
            String stringVal = CoordDynamicObjValDisplayUtil.getDynamicObjectValueForString(row, fieldNum);
            resultValues.add(displayName + ": " + stringVal);
        }
        return String.join(",", resultValues);
    }

    /**
     * Loads only the five fields this page reads; the entity id comes straight from the custom
     * parameter.
     */
    private DynamicObject queryCoordRuleParam(final String coordRuleParamEntityId, final String coordRuleParamPk) {
        final HRBaseServiceHelper helper = new HRBaseServiceHelper(coordRuleParamEntityId);
        return helper.loadOne("chgrecordid, chgobjecttype, chgmode, databefore, dataafter",
                Long.parseLong(coordRuleParamPk));
    }

    /**
     * Drops key fields, _id-suffixed fields, multilanguagetext and the two timestamp fields, so
     * they never appear as rows.
     */
    private List<IDataEntityProperty> filterProperties(final DataEntityPropertyCollection properties) {
        return properties.stream().filter(prop -> !HRStringUtils.equals(prop.getName(), "id") &&
                        !prop.getName().endsWith("_id") &&
                        !HRStringUtils.equals("multilanguagetext", prop.getName()) &&
                        !HRStringUtils.equals("createtime", prop.getName()) &&
                        !HRStringUtils.equals("modifytime", prop.getName()))
                .collect(Collectors.toList());
    }
}
