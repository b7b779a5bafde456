/*
 * Stops a form from closing while it holds unsaved business changes and lists what changed in a
 * confirm box. beforeClosed first calls getChangeMaps to find which entities (the header and each
 * entry) have changed fields outside getUnCheckFields, and asks getDelEntryMsg for deleted-row
 * text. It then builds one message line for the header fields, one per changed entry row, one per
 * entry for newly added rows, and the deletion text, shows them, and cancels the close.
 * confirmCallBack and beforeClosed share closeConfirmStatus, so that leaving by the confirm box
 * does not trigger the check a second time.
 */
package kd.hr.hbp.formplugin.web;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@ExcludeFromJacocoGeneratedReport
public class HRCloseCheckFormPlugin extends AbstractFormPlugin {
    /**
     * Set only by confirmCallBack just before it closes the form, so that the next beforeClosed
     * lets the close through once and then resets the flag.
     */
    protected boolean closeConfirmStatus = false;

    @Override
    public void afterBindData(EventObject e) {

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // The callback id "page_close" must match the id given to the ConfirmCallBackListener in
        // beforeClosed; any other result or id leaves the form open.
        if (HRStringUtils.equals("page_close", event.getCallBackId())
                && MessageBoxResult.Yes.equals(event.getResult())) {
            closeConfirmStatus = true;
            PermFormCommonUtil.closeClientForm(this.getView());
        }
    }

    /**
     * Hook for subclasses to name fields whose changes should not block closing; by default
     * nothing is excluded, so every business-changed property counts.
     */
    protected List<String> getUnCheckFields() {
        return Lists.newArrayListWithCapacity(10);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        // Reached again when closeClientForm closes the view after confirmation; resetting the
        // flag here means a later close attempt is checked afresh.
        if (closeConfirmStatus) {
            closeConfirmStatus = false;
            return;
        }

        List<String> unCheckField = getUnCheckFields();

        Map<String, EntityType> allEntities = this.getModel().getDataEntityType().getAllEntities();
        String mainEntityNum = this.getModel().getDataEntityType().getName();
        DataEntityState dataEntityState = this.getModel().getDataEntity().getDataEntityState();

        // The map holds a key only for entities with at least one changed field that is not
        // excluded; a missing key, not a false value, means unchanged.
        Map<String, Boolean> entityChangs = this.getChangeMaps(unCheckField, allEntities, mainEntityNum, dataEntityState);
        String delEntryMsg = getDelEntryMsg(unCheckField, allEntities, mainEntityNum, dataEntityState);
        if (entityChangs.size() == 0
                && HRStringUtils.isBlank(delEntryMsg)) {
            return;
        }
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("page_close", this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        // The Cancel button is relabelled as going back to editing and the Yes button as leaving
        // without saving; only Yes is acted on in confirmCallBack.
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "HRCloseCheckFormPlugin_1", "hrmp-hbp-formplugin"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "HRCloseCheckFormPlugin_2", "hrmp-hbp-formplugin"));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = MessageFormat.format(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？{0}若不保存，将丢失这些更改。", "HRCloseCheckFormPlugin_3", "hrmp-hbp-formplugin"), System.lineSeparator());

        List<String> mainEntityChangedFields = Lists.newArrayListWithCapacity(10);

        String entryMsg = ResManager.loadKDString("%1$s第%2$s行变动字段：%3$s", "HRCloseCheckFormPlugin_5", "hrmp-hbp-formplugin");
        String entryAddMsg = ResManager.loadKDString("%1$s新增了第%2$s行", "HRCloseCheckFormPlugin_6", "hrmp-hbp-formplugin");
        List<String> allEntryMsg = Lists.newArrayListWithCapacity(10);

        // Walks every entity in the form: the header entity matches mainEntityNum, and any other
        // key is read as an entry through getEntryEntity.
        for (Map.Entry<String, EntityType> entityTypeEntry : allEntities.entrySet()) {
            String key = entityTypeEntry.getKey();
            if (HRStringUtils.equals(key, mainEntityNum)) {
                if (entityChangs.get(key) == null) {
                    continue;
                }
                for (IDataEntityProperty property : dataEntityState.getBizChangedProperties()) {
                    if (unCheckField.contains(property.getName())) {
                        continue;
                    }
                    mainEntityChangedFields.add(property.getDisplayName().getLocaleValue());
                }
            } else {
                if (entityChangs.get(key) == null) {
                    continue;
                }
                // 分录数据
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(key);
                //分录名称
                String entryName = entityTypeEntry.getValue().getDisplayName().getLocaleValue();
                // Row numbers start at 1 for the user, so the first row is reported as row 1, not
                // 0.
                int rowIndex = 0;
                List<Integer> entryAddRows = Lists.newArrayListWithCapacity(10);
                for (DynamicObject entryRow : entryEntity) {
                    rowIndex++;
                    List<String> entryChangedFields = Lists.newArrayListWithCapacity(10);
                    DataEntityState entryDataEntityState = entryRow.getDataEntityState();
                    // A row flagged as push-changed is reported only as an added row and its
                    // fields are not listed. For example, new rows 2 and 5 end up in one line for
                    // that entry as "2,5".
                    if (entryDataEntityState.isPushChanged()) {
                        entryAddRows.add(rowIndex);
                        continue;
                    }
                    Iterable<IDataEntityProperty> bizChangedProperties = entryDataEntityState.getBizChangedProperties();
                    for (IDataEntityProperty bizChangedProperty : bizChangedProperties) {
                        if (unCheckField.contains(bizChangedProperty.getName())) {
                            continue;
                        }
                        entryChangedFields.add(bizChangedProperty.getDisplayName().getLocaleValue());
                    }
                    // A row whose changed fields are all excluded adds no line, even though
                    // getChangeMaps may have marked the entry.
                    if (!entryChangedFields.isEmpty()) {
                        allEntryMsg.add(String.format(entryMsg, entryName, rowIndex, String.join(",", entryChangedFields)));
                    }
                }
                if (CollectionUtils.isNotEmpty(entryAddRows)) {
                    allEntryMsg.add(String.format(entryAddMsg, entryName, StringUtils.join(entryAddRows, ",")));
                }
            }
        }
        if (HRStringUtils.isNotBlank(delEntryMsg)) {
            allEntryMsg.add(delEntryMsg);
        }

        // The header line goes first, followed by the entry lines in map iteration order and then
        // the deletion text.
        List<String> errMsg = new ArrayList<>(8);
        if (!mainEntityChangedFields.isEmpty()) {
            String mainEntityMsg = ResManager.loadKDString("单据头变动字段：%s", "HRCloseCheckFormPlugin_4", "hrmp-hbp-formplugin");
            errMsg.add(String.format(mainEntityMsg, String.join(",", mainEntityChangedFields)));
        }
        if (!allEntryMsg.isEmpty()) {
            errMsg.addAll(allEntryMsg);
        }
        // Guard for the case where change flags were found but no message line was built; the form
        // then closes without prompting.
        if (errMsg.isEmpty()) {
            return;
        }
        this.getView().showConfirm(msg, String.join(System.lineSeparator(), errMsg),
                options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        // Cancelling here keeps the form open until the user answers; the real close then comes
        // from confirmCallBack.
        event.setCancel(true);
    }

    /**
     * Returns entity keys mapped to true when a non-excluded business-changed property exists. The
     * break only ends the property loop of the current row, so for entries every row is still
     * scanned, but the key is put with the same value each time.
     */
    private Map<String, Boolean> getChangeMaps(List<String> unCheckField, Map<String, EntityType> allEntities, String mainEntityNum, DataEntityState dataEntityState) {
        Map<String, Boolean> entityChangs = new HashMap<>(3);
        for (Map.Entry<String, EntityType> entityTypeEntry : allEntities.entrySet()) {
            String key = entityTypeEntry.getKey();
            if (HRStringUtils.equals(key, mainEntityNum)) {
                Iterable<IDataEntityProperty> bizChangedProperties = dataEntityState.getBizChangedProperties();

                for (IDataEntityProperty property : bizChangedProperties) {
                    if (unCheckField.contains(property.getName())) {
                        continue;
                    }
                    entityChangs.put(mainEntityNum, true);
                    break;
                }
            } else {
                // 分录数据
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(key);

                for (DynamicObject entryRow : entryEntity) {
                    Iterable<IDataEntityProperty> bizChangedProperties = entryRow.getDataEntityState().getBizChangedProperties();
                    for (IDataEntityProperty bizChangedProperty : bizChangedProperties) {
                        if (unCheckField.contains(bizChangedProperty.getName())) {
                            continue;
                        }
                        entityChangs.put(key, true);
                        break;
                    }
                }
            }
        }
        return entityChangs;
    }

    /**
     * 获取被删除分录行的信息
     *
     * @param unCheckField 不需要检查的字段
     * @param allEntities  动态表单所有实体
     * @param mainEntityNum 动态表单主实体
     * @param dataEntityState 动态表单状态
     * @return 如果有删除分录则返回提示信息
     */
    protected String getDelEntryMsg(List<String> unCheckField, Map<String, EntityType> allEntities, String mainEntityNum, DataEntityState dataEntityState) {
        // Returns empty by default, so only subclasses that override this add deletion text or
        // make closing prompt on deletions alone.
        return "";
    }
}
