/*
 * Stand-in for the host platform's API (not the platform): the rule-result control, where the user assigns values (a JSON text) to a scene's output fields. What the form sets on it is readable; its value is valid when it is a JSON object or a non-empty JSON array of objects that each name a field.
 */
package kd.bos.ext.hr.ruleengine.controls;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.bos.form.control.Control;

public class DefaultResult extends Control {

    private String value;
    private String date;
    private String scene;
    private String paramKeys;
    private Map<String, String> filterMap;
    private Map<String, String> targetFilterMap;

    public String getValue() {
        return value;
    }

    /** Sets the value (as the user does) and shows it. */
    public void setValueAndUpdateControl(String value) {
        this.value = value;
    }

    public RuleValidateInfo validate() {
        RuleValidateInfo info = new RuleValidateInfo();
        try {
            Object json = JSON.parse(value);
            JSONArray items = json instanceof JSONArray ? (JSONArray) json : new JSONArray();
            if (json instanceof JSONObject) {
                items.add(json);
            }
            info.setSuccess(!items.isEmpty() && items.stream().allMatch(
                    i -> i instanceof JSONObject && !((JSONObject) i).getString("field").isEmpty()));
        } catch (RuntimeException e) {
            info.setSuccess(false);
        }
        return info;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public String getParamKeys() {
        return paramKeys;
    }

    public void setParamKeys(String paramKeys) {
        this.paramKeys = paramKeys;
    }

    public Map<String, String> getFilterMap() {
        return filterMap;
    }

    public void setFilterMap(Map<String, String> filterMap) {
        this.filterMap = filterMap;
    }

    public Map<String, String> getTargetFilterMap() {
        return targetFilterMap;
    }

    public void setTargetFilterMap(Map<String, String> targetFilterMap) {
        this.targetFilterMap = targetFilterMap;
    }
}
