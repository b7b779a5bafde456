/*
 * Designer property editor that picks a default value for a basedata field and hands it back to
 * the designer. When the editor opens, afterCreateNewData reads the stored "FuncParameter" JSON
 * and fills name, id and defaultvalue, refreshing the display name from the database where
 * possible. Clicking "name" opens a list of the field's base entity; its close callback copies the
 * chosen row into the same three fields. Clicking "btnok" serializes those fields back into a
 * DefValueDesign map, returns it to the parent view and closes.
 */
package kd.hr.hbp.formplugin.web.history.form;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.property.AbstractPropertyPlugin;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.orm.query.QFilter;
import kd.bos.utils.DbTypeConverter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class HisModelSetDefaultValPlugin extends AbstractPropertyPlugin {

    public void initialize() {
        // "name" is clicked to open the picker and "btnok" to confirm; click() only acts on these
        // two keys.
        this.addClickListeners(new String[]{"btnok", "btncancel", "name"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The "value" custom param holds the property's current setting, written in the shape that
        // returnDefValue produces.
        Map<String, Object> valueMap = (Map)this.getView().getFormShowParameter().getCustomParam("value");
        if (valueMap != null && !valueMap.isEmpty()) {
            // FuncParameter is the JSON string built by returnParameter, with "id", "number" and
            // "name" keys.
            String valueJson = (String)valueMap.get("FuncParameter");
            if (StringUtils.isNotBlank(valueJson)) {
                valueMap = (Map)SerializationUtils.fromJsonString(valueJson, Map.class);
                List<List<Map<String, Object>>> contextList = (List)this.getView().getFormShowParameter().getCustomParam("context");
                List<Map<String, Object>> context = (List)contextList.get(0);
                // The first map of the first context list describes the field being edited; its
                // BaseEntityId names the entity the default value comes from.
                String baseEntityId = (String)((Map)context.get(0)).get("BaseEntityId");
                // The name is looked up fresh by id, so a renamed basedata record shows its
                // current name; the stored name is only a fallback.
                this.getModel().setValue("name", this.getName(valueMap.get("id"), baseEntityId, valueMap.get("name")));
                this.getModel().setValue("id", valueMap.get("id"));
                // The defaultvalue field holds the record's number, not its id.
                this.getModel().setValue("defaultvalue", valueMap.get("number"));
            }
        }
    }

    public void click(EventObject evt) {
        super.click(evt);
        if ("name".equals(((Control)evt.getSource()).getKey())) {
            List<List<Map<String, Object>>> contextList = (List)this.getView().getFormShowParameter().getCustomParam("context");
            List<Map<String, Object>> context = (List)contextList.get(0);
            String baseEntityId = (String)((Map)context.get(0)).get("BaseEntityId");
            // When the context map has no BaseEntityId, the field item is rebuilt from the same
            // map and the base entity id is read from it.
            if (StringUtils.isBlank(baseEntityId)) {
                BasedataField fld = (BasedataField)(Object)EntityMetadataUtil.getEntityItem((Map)context.get(0));
                baseEntityId = fld.getBaseEntityId();
            }
            String entityNumber = MetadataDao.getEntityNumberById(baseEntityId);
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            List<QFilter> qFilters = new ArrayList(10);
            // The "enable" filter is added only when the entity has that property, so entities
            // without it list all rows.
            IDataEntityProperty enableProp = mainEntityType.findProperty("enable");
            if (enableProp != null) {
                qFilters.add(new QFilter("enable", "=", "1"));
            }

            ListFilterParameter listFilterParameter = new ListFilterParameter(qFilters, (String)null);
            ListShowParameter para = ShowFormHelper.createShowListForm(entityNumber, false);
            para.setListFilterParameter(listFilterParameter);
            // Closing the list fires closedCallBack with action id "GetBaseData", which copies the
            // selection into the model.
            para.setCloseCallBack(new CloseCallBack(this, "GetBaseData"));
            this.getView().showForm(para);
        } else if ("btnok".equals(((Control)evt.getSource()).getKey())) {
            this.returnDefValue();
        }

    }

    private Object getName(Object id, Object baseEntityId, Object name) {
        try {
            // A lookup is tried only with a non-null id and a non-empty String base entity id; in
            // every other case the passed-in name comes back unchanged.
            if (id != null && baseEntityId instanceof String && StringUtils.isNotEmpty(baseEntityId.toString())) {
                String entityNumber = MetadataDao.getEntityNumberById(baseEntityId.toString());
                BasedataEntityType mainEntityType = (BasedataEntityType)(Object)EntityMetadataCache.getDataEntityType(entityNumber);
                String nameProperty = mainEntityType.getNameProperty();
                if (StringUtils.isNotEmpty(nameProperty) && mainEntityType.getProperty(nameProperty) != null) {
                    // The id is converted to the primary key's database type before filtering, so
                    // an id stored in JSON as a string can still match a numeric key.
                    QFilter idFilter = new QFilter(mainEntityType.getPrimaryKey().getName(), "=", DbTypeConverter.safeConvert(mainEntityType.getPrimaryKey().getDbType(), id));
                    HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
                    // Only the name property is queried; if no row has this id, the stored name is
                    // kept.
                    DynamicObject data = helper.queryOriginalOne(nameProperty, new QFilter[]{idFilter});
                    if (data == null) {
                        return name;
                    } else {
                        String realName = data.getString(nameProperty);
                        return realName;
                    }
                } else {
                    return name;
                }
            } else {
                return name;
            }
        } catch (Exception e) {
            // Any failure in the metadata or data lookup also falls back to the stored name, so
            // opening the editor does not fail on a broken reference.
            return name;
        }
    }

    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if ("GetBaseData".equals(evt.getActionId())) {
            ListSelectedRowCollection selRow = (ListSelectedRowCollection)evt.getReturnData();
            // Only the first selected row is used; a cancelled or empty selection leaves the
            // fields unchanged.
            if (selRow != null && !selRow.isEmpty()) {
                this.getModel().setValue("name", selRow.get(0).getName());
                this.getModel().setValue("id", selRow.get(0).getPrimaryKeyValue());
                this.getModel().setValue("defaultvalue", selRow.get(0).getNumber());
            }
        }

    }

    private void returnDefValue() {
        Map<String, Object> para = new HashMap(16);
        // itemId from the opening parameters tells the designer which field this value belongs to.
        para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
        para.put("metaType", "entitymeta");
        para.put("propertyName", "DefValueDesign");
        Map<String, Object> data = new HashMap(16);
        data.put("_Type_", "DefValueDesign");
        // FuncType "getBasedata" together with the FuncParameter JSON is the form in which
        // afterCreateNewData reads the value back.
        data.put("FuncType", "getBasedata");
        data.put("FuncParameter", this.returnParameter());
        para.put("value", data);
        this.getView().returnDataToParent(para);
        this.getView().close();
    }

    private String returnParameter() {
        Map<String, Object> param = Maps.newHashMapWithExpectedSize(3);
        Object id = this.getModel().getValue("id");
        Object number = this.getModel().getValue("defaultvalue");
        Object name = this.getModel().getValue("name");
        // When name, id and number are all blank, id is forced to null; for example empty strings
        // for all three give {"id":null,"number":"","name":""}, so a blank id is never stored as
        // an empty string.
        if (StringUtils.isBlank(name) && StringUtils.isBlank(id) && StringUtils.isBlank(number)) {
            id = null;
        }

        param.put("id", id);
        param.put("number", number);
        param.put("name", name);
        return SerializationUtils.toJsonString(param);
    }
}
