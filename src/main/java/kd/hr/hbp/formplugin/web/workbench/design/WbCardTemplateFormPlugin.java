/*
 * Fills the custom params of a card template form before it opens, using data that its opener left
 * in the opener's page cache. The cacheKey custom param names that cache entry, and its first
 * underscore-separated part is the opener's page id, so the opener is found among the session's
 * views. The entry is removed once read, so each handoff is used only once.
 */
package kd.hr.hbp.formplugin.web.workbench.design;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.util.StringUtils;

public final class WbCardTemplateFormPlugin extends AbstractFormPlugin {
    @Override
    public void preOpenForm(PreOpenFormEventArgs eventArgs) {
        super.preOpenForm(eventArgs);
        FormShowParameter formShowParameter = eventArgs.getFormShowParameter();
        String cacheKey = (String) formShowParameter.getCustomParam("cacheKey");
        if (StringUtils.isEmpty(cacheKey)) {
            return;
        }
        String[] cacheKeyArray = cacheKey.split("_");
        // A key made only of underscores splits into an empty array, so this guard stops before
        // the first part is read.
        if (cacheKeyArray.length == 0) {
            return;
        }
        IFormView parentFormView = SessionManager.getCurrent().getViewNoPlugin(cacheKeyArray[0]);
        if (parentFormView == null) {
            return;
        }
        String cache = parentFormView.getPageCache().get(cacheKey);
        if (StringUtils.isEmpty(cache)) {
            return;
        }
        parentFormView.getPageCache().remove(cacheKey);
        Map<String, Object> result = JSONObject.parseObject(
                cache,
                new TypeReference<Map<String, Object>>() {
                },
                new Feature[0]);
        result.forEach((key, value) -> {
            // JSON arrays are turned into plain Java lists before being set, so readers of the
            // custom param get a List rather than a fastjson type.
            if (value instanceof JSONArray) {
                List<Object> list = ((JSONArray) value).toJavaList(Object.class);
                formShowParameter.setCustomParam(key, list);
            } else {
                formShowParameter.setCustomParam(key, value);
            }
        });
    }

}
