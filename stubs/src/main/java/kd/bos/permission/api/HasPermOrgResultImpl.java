/*
 * Stand-in for the host platform's API (not the platform): a permission result that round-trips through a string
 * (JSON {hasAllOrgPerm, hasPermOrgs}); read back, the ids are the numbers JSON gives (small ones as Integer).
 */
package kd.bos.permission.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HasPermOrgResultImpl implements HasPermOrgResult {

    private final boolean hasAllOrgPerm;
    private final List<Long> hasPermOrgs;

    public HasPermOrgResultImpl(boolean hasAllOrgPerm, List<Long> hasPermOrgs) {
        this.hasAllOrgPerm = hasAllOrgPerm;
        this.hasPermOrgs = hasPermOrgs == null ? new ArrayList<>() : hasPermOrgs;
    }

    @Override
    public boolean hasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    @Override
    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }

    public String toSerializeStr() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("hasAllOrgPerm", hasAllOrgPerm);
        map.put("hasPermOrgs", hasPermOrgs);
        return JSON.toJSONString(map);
    }

    @SuppressWarnings("unchecked")
    public static HasPermOrgResultImpl fromSerializeStr(String text) {
        JSONObject json = JSON.parseObject(text);
        List<Long> orgs = new ArrayList<>((List<Long>) (List<?>) json.getJSONArray("hasPermOrgs"));
        return new HasPermOrgResultImpl(json.getBooleanValue("hasAllOrgPerm"), orgs);
    }
}
