/*
 * Asks for confirmation before a form with unsaved changes is closed, and lists which fields
 * changed. After binding, the dirty flag is cleared so default values don't count. On close, it
 * gathers the display names of dirty header properties and business-changed entry-row properties,
 * minus getUnCheckFields, shows a confirm dialog and cancels the close. Choosing exit sets
 * closeConfirmStatus and closes again, and the next beforeClosed consumes that flag and lets the
 * close through.
 */
package kd.hr.hbp.formplugin.web;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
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
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 关闭页面前检查数据变动并提示确认
 */
public class CloseCheckFormPlugin extends AbstractFormPlugin {
    /**
     * 用户已确认直接退出时为true，此时再次关闭不做检查，默认为false
     */
    protected boolean closeConfirmStatus = false;

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 重置脏数据标记，避免表单默认值被视为变动
        DataEntityState dataEntityState = getModel().getDataEntity().getDataEntityState();
        dataEntityState.setDirty(false);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);

        // The flag is one-shot: it is reset here, so a later close is checked again.
        if (this.closeConfirmStatus) {
            this.closeConfirmStatus = false;
            return;
        }
        DataEntityState dataEntityState = getModel().getDataEntity().getDataEntityState();
        boolean dataEntityDirty = dataEntityState.getDataEntityDirty();

        // Either the header's entity dirty flag or the model's data-changed flag is enough to
        // start building the message, but only when the close event asks for a change check.
        if (event.isCheckDataChange() && (dataEntityDirty || getModel().getDataChanged())) {

            // The callback id page_close ties the dialog answer back to confirmCallBack.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("page_close", this);
            // 自定义按钮名称
            Map<Integer, String> btnNameMaps = new HashMap<>();
            // The Cancel and Yes results get custom labels: one returns to editing, the other
            // exits without saving.
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                    ResManager.loadKDString("返回编辑", "CloseCheckFormPlugin_1", "hrmp-hbp-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                    ResManager.loadKDString("直接退出", "CloseCheckFormPlugin_2", "hrmp-hbp-formplugin", new Object[0]));

            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            // {0} becomes the platform line separator, splitting the prompt into two lines.
            String msg = MessageFormat.format(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？{0}若不保存，将丢失这些更改。",
                    "CloseCheckFormPlugin_3", "hrmp-hbp-formplugin", new Object[0]), System.lineSeparator());

            List<String> unCheckField = getUnCheckFields();

            String mainEntityNum = this.getModel().getDataEntityType().getName();
            Map<String, EntityType> allEntities = this.getModel().getDataEntityType().getAllEntities();
            // 单据头显示格式
            String mainEntityMsg =
                    ResManager.loadKDString("单据头字段变动：%s。", "CloseCheckFormPlugin_4", "hrmp-hbp-formplugin", new Object[0]);
            List<String> mainEntityChangedFields = Lists.newArrayListWithCapacity(10);
            // 单据体显示格式,%1$s实体名，%2$s行次号，%3$s变动字段名
            String entryMsg =
                    ResManager.loadKDString("%1$s第%2$s行变动字段：%3$s", "CloseCheckFormPlugin_5", "hrmp-hbp-formplugin", new Object[0]);
            List<String> allEntryMsg = Lists.newArrayListWithCapacity(10);
            for (Map.Entry<String, EntityType> entityTypeEntry : allEntities.entrySet()) {
                // The entity named like the main entity is treated as the header and read from the
                // header's dirty properties. Every other entity is read as an entry, row by row,
                // from business-changed properties.
                if (HRStringUtils.equals(entityTypeEntry.getKey(), mainEntityNum)) {
                    for (IDataEntityProperty property : dataEntityState.GetDirtyProperties()) {
                        if (unCheckField.contains(property.getName())) {
                            continue;
                        }
                        // Properties without a display name can't be shown, so they are left out
                        // of the list.
                        if (property.getDisplayName() == null) {
                            continue;
                        }
                        mainEntityChangedFields.add(property.getDisplayName().getLocaleValue());
                    }
                    continue;
                }
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entityTypeEntry.getKey());
                String entryName = entityTypeEntry.getValue().getDisplayName().getLocaleValue();
                // Row numbers are one-based and count every row, including unchanged ones. For
                // example, if only the third row changed, it is still reported as row 3.
                int rowIndex = 0;
                for (DynamicObject entryRow : entryEntity) {
                    List<String> entryChangedFields = Lists.newArrayListWithCapacity(10);
                    Iterable<IDataEntityProperty> bizChangedProperties = entryRow.getDataEntityState().getBizChangedProperties();
                    for (IDataEntityProperty bizChangedProperty : bizChangedProperties) {
                        if (unCheckField.contains(bizChangedProperty.getName())) {
                            continue;
                        }
                        if (bizChangedProperty.getDisplayName() == null) {
                            continue;
                        }
                        entryChangedFields.add(bizChangedProperty.getDisplayName().getLocaleValue());
                    }
                    if (!entryChangedFields.isEmpty()) {
                        allEntryMsg.add(String.format(entryMsg, entryName, rowIndex + 1,
                                String.join(",", entryChangedFields)));
                    }
                    ++rowIndex;
                }
            }
            // If every change was in unchecked or unnamed fields, the method returns without
            // cancelling, and the page closes with no prompt.
            if (mainEntityChangedFields.isEmpty() && allEntryMsg.isEmpty()) {
                return;
            }
            // 拼接变动字段信息，优先展示单据头变动字段
            StringBuilder finalMsg = new StringBuilder();
            if (!mainEntityChangedFields.isEmpty()) {
                finalMsg.append(String.format(mainEntityMsg, String.join(",", mainEntityChangedFields)));
                finalMsg.append("\r\n");
            }
            for (String entryMsgStr : allEntryMsg) {
                finalMsg.append(entryMsgStr);
                finalMsg.append("\r\n");
            }
            // The last two characters, the trailing \r\n, are cut off. The builder is never empty
            // here because at least one of the two lists has content.
            getView().showConfirm(msg, finalMsg.substring(0, finalMsg.length() - 2), options,
                    ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
            event.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if (HRStringUtils.equals("page_close", event.getCallBackId())) {
            // Only the Yes answer closes the page; any other answer leaves it open and the flag
            // false.
            if (MessageBoxResult.Yes.equals(event.getResult())) {
                closeConfirmStatus = true;
                getView().close();
            }
        }
    }

    /**
     * 值变动检查时不参与检查的字段，子类实现扩展
     * @return 不参与检查的字段key
     */
    protected List<String> getUnCheckFields() {
        // The default is an empty list, so every named changed field is reported.
        return Lists.newArrayListWithCapacity(10);
    }
}
