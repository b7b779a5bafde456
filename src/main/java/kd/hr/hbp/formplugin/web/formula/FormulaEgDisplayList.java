/*
 * Shows the current app's enabled formula examples as cards and renders the selected example in a
 * read-only formula editor control. beforeBindData creates the entry rows first, afterBindData
 * initializes the editor with the first row, and each row click then sends that row's content to
 * the editor. The editor step depends on the rows already existing, so the two binding steps must
 * run in this order. Both editor payloads carry a key derived from the parent view's page cache.
 */
package kd.hr.hbp.formplugin.web.formula;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.formula.helper.FormulaDataServiceHelper;
import kd.hr.hbp.business.service.formula.utils.FormulaCacheUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 公式示例列表插件
 *
 */
public final class FormulaEgDisplayList extends AbstractFormPlugin implements RowClickEventListener {
    /**
     * Key of the custom control that renders the example formula.
     */
    private static final String FORMULA_EXAMPLE = "formulaeg";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // Registers for row clicks on the entry so that entryRowClick can update the editor.
        entryGrid.addRowClickListener(this);
    }


    @Override
    public void beforeBindData(EventObject e) {
        // 构建公式示例名称、描述和示例内容格式
        initFormulaExampleValue();
    }

    @Override
    public void afterBindData(EventObject e) {
        // 构建表达式编辑区
        initExampleEditor();
    }

    private void initExampleEditor() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // With no example rows, the editor is not initialized and no card is selected.
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            String formulaContent = entryEntity.get(0).getString("formulacontent");
            CustomControl showEditor = this.getView().getControl(FORMULA_EXAMPLE);
            Map<String, Object> data = new HashMap<>(16);
            data.put("key", getFormulaEditKey(this.getView().getParentViewNoPlugin()));
            data.put("value", formulaContent);
            data.put("readOnly", "true");
            data.put("method", "init");
            // The timestamp makes each payload differ from the one before, even when the same
            // content is sent again.
            data.put("date", String.valueOf(System.currentTimeMillis()));
            showEditor.setData(data);

            CardEntry entryEntryData = this.getControl("entryentity");
            // Selecting the first card keeps the highlighted card matched to the content just sent
            // to the editor.
            entryEntryData.selectCard(0);
        }
    }

    /**
     * 构建公式示例名称、描述和示例内容格式
     */
    private void initFormulaExampleValue() {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hbp_formulaeg");
        QFilter enableQFilter = new QFilter("enable", "=", "1");
        String appId = this.getView().getFormShowParameter().getAppId();
        // The show parameter's app id is looked up as an app number, and that app's id filters the
        // examples; the results are sorted by the index field.
        QFilter appQFilter = new QFilter("app", "=", AppMetadataCache.getAppInfoByNumber(appId).getId());
        DynamicObject[] dynamicObjects = hrBaseServiceHelper.load("name,description,formulaeg", new QFilter[]{enableQFilter, appQFilter}, "index");
        if (dynamicObjects != null) {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.beginInit();
            // The three fields match by position the values in each addRow call below, so the
            // formulaeg value lands in formulacontent.
            TableValueSetter setter = new TableValueSetter();
            setter.addField("name");
            setter.addField("description");
            setter.addField("formulacontent");
            for (DynamicObject formulaExample : dynamicObjects) {
                setter.addRow(formulaExample.get("name"), formulaExample.get("description"), formulaExample.get("formulaeg"));
            }
            model.batchCreateNewEntryRow("entryentity", setter);
            model.endInit();
        }
    }

    /**
     * Sends "setValue" instead of "init", which replaces the editor content with the given text.
     * The key and read-only flag are the same as in the init payload.
     */
    private void setFormulaExampleValue (String formulaContent) {
        CustomControl showEditor = this.getView().getControl(FORMULA_EXAMPLE);
        Map<String, Object> data = new HashMap<>(5);
        data.put("key", getFormulaEditKey(this.getView().getParentViewNoPlugin()));
        data.put("method", "setValue");
        data.put("value", formulaContent);
        data.put("date", String.valueOf(System.currentTimeMillis()));
        data.put("readOnly", "true");
        showEditor.setData(data);
    }

    /**
     * 获取表达式控件的唯一标识key
     * @param parentView view
     * @return 唯一标识key Map
     */
    private Map<String, Object> getFormulaEditKey(IFormView parentView) {
        // The map cached in the parent view under "hbp_formula_cache_key" is passed with that view
        // to FormulaDataServiceHelper, which derives the editor key.
        Map<String, Object> cacheMap = FormulaCacheUtils.getValueFromPageCache(parentView, "hbp_formula_cache_key", Map.class);
        return FormulaDataServiceHelper.getEditorKey(parentView, cacheMap);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        if ("entryentity".equals(entryGrid.getKey())) {
            // The clicked row index selects the matching data entity from the grid, and its
            // formulacontent goes to the editor.
            DynamicObject matchFormula = entryGrid.getEntryData().getDataEntitys()[evt.getRow()];
            setFormulaExampleValue(matchFormula.getString("formulacontent"));
        }
    }

}
