/*
 * Stand-in for the host platform's API (not the platform): the entity type of a query (a view joining entities).
 * Its metadata ("entityType": "query") names the main entity it is over ("mainEntity"), the entity its rows are
 * edited in ("editEntity", else the main entity) and its name and number fields ("nameProperty", "numberProperty").
 */
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.MetadataJson;

public class QueryEntityType extends MainEntityType {

    public QueryEntityType(String name) {
        super(name);
    }

    public MainEntityType getMainEntityType() {
        String mainEntity = setting("mainEntity");
        return mainEntity == null ? null : EntityMetadataCache.getDataEntityType(mainEntity);
    }

    public String getEditEntityName() {
        String editEntity = setting("editEntity");
        return editEntity == null ? setting("mainEntity") : editEntity;
    }

    public String getNameProperty() {
        return setting("nameProperty");
    }

    public String getNumberProperty() {
        return setting("numberProperty");
    }

    private String setting(String key) {
        JSONObject json = MetadataJson.find(getName());
        return json == null ? null : json.getString(key);
    }
}
