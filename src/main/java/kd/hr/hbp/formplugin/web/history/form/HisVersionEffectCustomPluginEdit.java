/*
 * Designer property editor for a list of plugin registrations stored as maps with ClassName,
 * Enabled, Description and EntityNumber. The maps are loaded into the "entryentity" grid, and a
 * row is marked as own ("1") when its EntityNumber equals the entity found in the designer
 * context, otherwise as "0". Own rows can be edited and their toolbar buttons are enabled; "0"
 * rows get a locked Enabled cell. The register and edit toolbar items open the
 * "ide_registerplugin" modal, and its close callback adds or updates a row. returnData serializes
 * all rows back into maps for the parent.
 */
package kd.hr.hbp.formplugin.web.history.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.property.AbstractPropertyPlugin;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Also serves as the row-click listener of the entry grid, so toolbar button availability follows
 * the clicked row.
 */
public final class HisVersionEffectCustomPluginEdit extends AbstractPropertyPlugin implements RowClickEventListener {
    private static final String ENTRY = "entryentity";
    private static final String BTN_REGISTER = "register";
    private static final String BTN_EDIT = "edit";

    public void initialize() {
        super.initialize();
        this.addClickListeners(new String[]{"entryentity", "register", "edit"});
        // The register and edit buttons live on the "advcontoolbarap" toolbar, so they arrive
        // through itemClick.
        this.addItemClickListeners(new String[]{"advcontoolbarap"});
        AbstractGrid grid = (AbstractGrid)this.getControl("entryentity");
        grid.addRowClickListener(this);
    }

    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // "value" is the current plugin list as a list of maps; when it is absent or empty the
        // grid stays empty.
        List<Map<String, Object>> values = (List)this.getView().getFormShowParameter().getCustomParam("value");
        if (values != null && !values.isEmpty()) {
            // All rows are created up front so that row i can be filled from list element i.
            this.getModel().batchCreateNewEntryRow("entryentity", values.size());

            for(int i = 0; i < values.size(); ++i) {
                Map<String, Object> plugin = (Map)values.get(i);
                this.getModel().setValue("classname", plugin.get("ClassName"), i);
                this.getModel().setValue("enabled", plugin.get("Enabled"), i);
                String inherit = this.getInherit(plugin);
                this.getModel().setValue("isinherit", inherit, i);
                this.getModel().setValue("entitynumber", plugin.get("EntityNumber"), i);
                this.getModel().setValue("description", plugin.get("Description"), i);
                // Rows not owned by the current entity get their Enabled cell locked.
                if (HRStringUtils.equals(inherit, "0")) {
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{"enabled"});
                }
            }

        }
    }

    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("register".equalsIgnoreCase(key)) {
            this.register();
        } else if ("edit".equalsIgnoreCase(key)) {
            this.edit();
        }

    }

    public void entryRowClick(RowClickEvent evt) {
        if (evt.getRow() >= 0) {
            String isInherit = (String)this.getModel().getValue("isinherit", evt.getRow());
            // The edit, move and unregister buttons are enabled only when the clicked row is
            // marked "1".
            this.getView().setEnable(Boolean.valueOf(HRStringUtils.equals(isInherit, "1")), new String[]{"edit", "moveup", "movedown", "unregister"});
        }
    }

    private void register() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ide_registerplugin");
        // The registration form gets the edited item's id from the "itemId" param.
        showParameter.setCustomParam("id", this.getView().getFormShowParameter().getCustomParam("itemId"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "register"));
        this.getView().showForm(showParameter);
    }

    private void edit() {
        AbstractGrid grid = (AbstractGrid)this.getView().getControl("entryentity");
        // The focused row index doubles as the index into getPlugins, because RowKey there is the
        // row's position.
        int rowKey = grid.getEntryState().getFocusRow();
        // With no rows or no focused row (index below zero), a tip is shown and nothing opens.
        if (this.getModel().getEntryRowCount("entryentity") > 0 && rowKey >= 0) {
            Map<String, Object> currentPlugin = this.getCurrentPlugin(rowKey);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ide_registerplugin");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("isEdit", "isEdit");
            showParameter.setCustomParam("rowKey", rowKey);
            showParameter.setCustomParam("plugin", currentPlugin);
            // The whole plugin list is passed along as well, so the registration form sees the
            // other entries as well as the one being edited.
            showParameter.setCustomParam("plugins", this.getPlugins());
            showParameter.setCloseCallBack(new CloseCallBack(this, "edit"));
            this.getView()
                    .showForm(showParameter);
        } else {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "HisVersionEffectCustomPluginEdit_1", "hrmp-hbp-formplugin", new Object[0]));
        }
    }



    /**
     * 页面关闭回调
     *
     * @param evt 页面关闭回调参数
     */
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        if ("register".equalsIgnoreCase(actionId)) {
            this.backForRegister(returnData);
        } else if ("edit".equalsIgnoreCase(actionId)) {
            this.backForEdit(returnData);
        }

    }

    private void backForRegister(Object returnData) {
        if (returnData != null) {
            Map<String, Object> plugin = (Map)returnData;
            // A new registration is appended as a new row; a null return, meaning the modal closed
            // without data, changes nothing.
            int rowIndex = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("classname", plugin.get("ClassName"), rowIndex);
            this.getModel().setValue("enabled", plugin.get("Enabled"), rowIndex);
            // Rows added or edited here always belong to the current entity, so they are marked
            // "1" and get its entity number.
            this.getModel().setValue("isinherit", "1", rowIndex);
            this.getModel().setValue("description", plugin.get("Description"), rowIndex);
            this.getModel().setValue("entitynumber", this.getCurrentEntityNumber(), rowIndex);
            AbstractGrid grid = (AbstractGrid)this.getView().getControl("entryentity");
            // Clears the grid's entry state, which edit() reads its focus row from.
            grid.clearEntryState();
        }
    }

    private void backForEdit(Object returnData) {
        if (returnData != null) {
            Map<String, Object> plugin = (Map)returnData;
            // RowKey is the index that getPlugins put into the map passed to the modal, so the
            // edited values go back to the same row.
            int rowIndex = (Integer)plugin.get("RowKey");
            this.getModel().setValue("classname", plugin.get("ClassName"), rowIndex);
            this.getModel().setValue("enabled", plugin.get("Enabled"), rowIndex);
            this.getModel().setValue("isinherit", "1", rowIndex);
            this.getModel().setValue("description", plugin.get("Description"), rowIndex);
            this.getModel().setValue("entitynumber", this.getCurrentEntityNumber(), rowIndex);
            AbstractGrid grid = (AbstractGrid)this.getView().getControl("entryentity");
            grid.clearEntryState();
        }
    }

    protected void returnData() {
        super.returnData();
        // The whole grid is rebuilt into plugin maps, with itemId, metaType and propertyName taken
        // from the opening params so the designer knows which property to update.
        List<Map<String, Object>> plugins = this.getPlugins();
        Map<String, Object> returnParam = new HashMap();
        returnParam.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
        returnParam.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
        returnParam.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
        returnParam.put("value", plugins);
        this.getView().returnDataToParent(returnParam);
        this.getView().close();
    }

    private Map<String, Object> getCurrentPlugin(int rowKey) {
        List<Map<String, Object>> plugins = this.getPlugins();
        // Indexing by rowKey works because getPlugins emits one map per grid row in grid order.
        return (Map)plugins.get(rowKey);
    }

    private List<Map<String, Object>> getPlugins() {
        List<Map<String, Object>> newPlugins = new ArrayList(10);
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
        // The "Inherit" key is written only when the row type has an isinherit property and the
        // row's value is not null.
        boolean hasIsInheritProp = entry.getDynamicObjectType().getProperties().containsKey("isinherit");
        int rowIndex = 0;

        for (DynamicObject row : entry) {
            Map<String, Object> mapPlugin = new HashMap(16);
            // RowKey is incremented here, so the same row is read below at rowIndex - 1.
            mapPlugin.put("RowKey", rowIndex++);
            mapPlugin.put("Enabled", row.getBoolean("enabled"));
            mapPlugin.put("ClassName", row.getString("classname"));
            mapPlugin.put("Description", row.getString("description"));
            mapPlugin.put("EntityNumber", row.getString("entitynumber"));
            if (hasIsInheritProp) {
                String isInheritValue = (String)this.getModel().getValue("isinherit", rowIndex - 1);
                if (isInheritValue != null) {
                    // Inherit is true when the row is marked "0", meaning it comes from another
                    // entity; own rows give false.
                    Boolean inherit = "0".equals(isInheritValue);
                    mapPlugin.put("Inherit", inherit);
                }
            }

            newPlugins.add(mapPlugin);
        }

        return newPlugins;
    }

    private String getCurrentEntityNumber() {
        List<List<Map<String, Object>>> context = (List)this.getView().getFormShowParameter().getCustomParam("context");
        // The second context list holds entity field maps; the first one whose _Type_ is
        // "BaseEntity" supplies the entity number as its "Key".
        List<Map<String, Object>> entityFields = (List)context.get(1);
        Optional<Map<String, Object>> first = entityFields.stream().filter((field) -> HRStringUtils.equals((String)field.get("_Type_"), "BaseEntity")).findFirst();
        if (first.isPresent()) {
            return (String)((Map)first.get()).get("Key");
        } else {
            // With no BaseEntity entry the number is "", so getInherit marks every row with a
            // non-empty EntityNumber as "0".
            return "";
        }
    }

    private String getInherit(Map<String, Object> plugin) {
        String entityNumber = (String)plugin.get("EntityNumber");
        // For example, with current entity "x", a plugin with EntityNumber "x" gets "1" and one
        // with "y" or none gets "0".
        return HRStringUtils.equals(entityNumber, this.getCurrentEntityNumber()) ? "1" : "0";
    }
}
