/*
 * Stand-in for the host platform's workflow API (not the platform): a process model read from its
 * JSON, an object of cell id to the cell's properties.
 */
package kd.bos.workflow.design.graph.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class GraphModel {

    private final JSONObject cells;

    public GraphModel(String type, String json) {
        this.cells = json == null ? new JSONObject() : JSON.parseObject(json);
    }

    public Map<String, Object> getCellProperties(String cellId) {
        return cells.getJSONObject(cellId);
    }
}
