/*
 * Parses a formula's source text into a FormulaInfo. It reads the calc items, functions and data
 * grades held in the form's page cache, resolves the selected result item, and hands the split
 * nodes to FormulaTranslator. The name is copied onto the result only when the formula object has
 * a name property.
 */
package kd.hr.hbp.business.service.formula;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.hr.hbp.business.service.formula.entity.FormulaInfo;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.DataGradeItem;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.ResultItem;
import kd.hr.hbp.business.service.formula.helper.FormulaSplitHelper;
import kd.hr.hbp.business.service.formula.utils.FormulaCacheUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 公式解析：按页面公式缓存中的计算元素、函数、数据分级和公式所选结果项解析公式原文（originalexp），
 * 得到执行代码、唯一编码公式和依赖；语法错误抛出带提示的业务异常
 *
 */
public class FormulaParseService {

    /**
     * 解析公式
     *
     * @param formula 公式数据（originalexp、name、resultitem）
     * @param formulaId 公式id
     * @param view 公式配置页面（取公式缓存）
     * @return 解析结果
     */
    public FormulaInfo parseFormula(DynamicObject formula, Long formulaId, IFormView view) {
        String originalExp = formula.getString("originalexp");
        // Null, empty and whitespace-only text all fail before any cache is read.
        if (HRStringUtils.isEmpty(originalExp) || originalExp.trim().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("没有维护公式配置。", "FormulaParseService_0", "hrmp-hbp-business"));
        }
        // Only the values of the cached maps are passed on to the translator.
        Map<String, CalItem> calItems = FormulaCacheUtils.getMapCustValueFromFormulaPageCache(view,
                "formula_cal_item_map_cache_key", CalItem.class);
        Map<String, FunctionItem> functionItems = FormulaCacheUtils.getMapCustValueFromFormulaPageCache(view,
                "formula_fuc_map_cache_key", FunctionItem.class);
        Map<String, DataGradeItem> dataGradeItems = FormulaCacheUtils.getMapCustValueFromFormulaPageCache(view,
                "formula_data_grade_map_cache_key", DataGradeItem.class);
        // No parameter names are given, so a bare identifier must be a declared variable or a
        // function call.
        FormulaTranslator translator = new FormulaTranslator(calItems.values(), functionItems.values(),
                dataGradeItems.values(), getResultItem(formula, view), null);
        FormulaInfo formulaInfo = translator.translate(new FormulaSplitHelper().getOriginalNodes(originalExp, null));
        // A formula object whose type has no name property is parsed without a name being set.
        if (formula.getDataEntityType().getProperties().containsKey("name")) {
            formulaInfo.setName(formula.getString("name"));
        }
        return formulaInfo;
    }

    /**
     * 公式所选结果项：按 resultitem 的 id 在页面结果项缓存中查找
     */
    private static ResultItem getResultItem(DynamicObject formula, IFormView view) {
        // A missing property or an unset value gives null, and the translator then writes the
        // result under the RESULT key.
        Object resultItem = formula.getDataEntityType().getProperties().containsKey("resultitem") ? formula.get("resultitem") : null;
        if (!(resultItem instanceof DynamicObject)) {
            return null;
        }
        // The primary key is compared as a string with the ids of the cached items; the first
        // match is used, and no match gives null.
        String id = String.valueOf(((DynamicObject) resultItem).getPkValue());
        return FormulaCacheUtils.getListCustValueFromFormulaPageCache(view, "formula_result_item_list_cache_key", ResultItem.class)
                .stream().filter(item -> Objects.equals(item.getId(), id)).findFirst().orElse(null);
    }
}
