/*
 * Embeds a function-expression editor as a sub-form inside a container control of the host page,
 * then relays fields, expression text and settings to it. initFuncPageView opens the sub-form and
 * stores lookup maps and the sub-form's page id in the host page cache. Every later call (parse,
 * read, update, dirty check, pre-execute) finds the sub-view through that cached page id, so
 * initFuncPageView must run first. Parsing and pre-execution are delegated to
 * FunctionSubPageService, using values read from both the host cache and the sub-view's own cache.
 */
package kd.hr.hbp.formplugin.web.function;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.function.FunctionSubPageService;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.hr.hbp.formplugin.web.CloseCheckFormPlugin;

public class ReportFunctionSubPagePlugin extends CloseCheckFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(ReportFunctionSubPagePlugin.class);
    /** カスタム画面 */
    protected static final String FUNCTION_FORM_ID = "hbp_functiontemplate";
    /**
     * Page cache key that holds the embedded sub-form's page id. Each method that talks to the
     * sub-view reads it, and gets a null view if initFuncPageView has not stored it.
     */
    protected static final String FUNCTION_VIEW_PAGE_ID = "functionViewPageId";
    /** 入力画面－明細エントリ－項目 */
    protected static final String ENTRY_FIELD = "fieldentry";
    /** 入力画面－項目名称 */
    protected static final String FIELD_NAME = "fieldName";
    /** 項目キー */
    protected static final String FIELD_NUMBER = "fieldNumber";
    /** 値の型 */
    protected static final String FIELD_TYPE = "valueType";
    /** 基础资料编码 */
    protected static final String BASE_DATA_NUM = "baseDataNum";
    /** 文字列操作：フィールド */
    protected static final String FIELDS = "fields";
    /** 呼び出しメソッドの登録キー */
    protected static final String METHOD_KEY = "method";
    /** 呼び出しメソッド—「change」 */
    protected static final String METHOD_CHANGE = "change";

    /** 操作区分 */
    protected static final String UPDATE_TYPE = "updateType";
    /** 操作区分-「数式全体更新」 */
    protected static final String UPDATE_TYPE_REPLACE_ALL = "replaceAll";
    /** 関数式 */
    protected static final String DISPLAY_FUNCTION_TEXT = "displayfunctiontext";
    /** 関数式 */
    protected static final String KEY_DISPLAY_EXPR = "displayExpression";
    /** 関数式カスタムコントロール */
    protected static final String CONTROL_EXPRESSION = "expressioncontrol";

    /**
     * Page cache key for the JSON of the field-number-to-field-info map built in initFuncPageView.
     */
    protected static final String CACHE_KEY_FIELD_MAP = "fieldMapKey";

    protected final Set<Character> specialChar = ImmutableSetUtil.of('[', ']', '+', '-', '*', '/', '(', ')', '"', ',', ' ', '=', '>', '<', '!', '"');
    protected static final Pattern numberPattern = Pattern.compile("^([-+])?\\d+(\\.\\d+)?$");

    FunctionSubPageService functionSubPageService = new FunctionSubPageService();

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The editor is only rebuilt when a container key was cached earlier. Fields, expression
        // and service class name are then restored from the same page cache.
        String contentKey = this.getPageCache().get("contentKey");
        if (HRStringUtils.isNotEmpty(contentKey)) {
            String fieldsStr = this.getPageCache().get("fields");
            List<Map<String, Object>> fields;
            if (HRStringUtils.isNotEmpty(fieldsStr)) {
                fields = (List)SerializationUtils.fromJsonString(fieldsStr, List.class);
            } else {
                // A missing fields string becomes an empty list rather than null. The lookup maps
                // are therefore still written to the cache, as empty JSON objects.
                fields = Collections.emptyList();
            }

            String expr = this.getPageCache().get("expr");
            String functionExecuteServiceClassName = this.getPageCache().get("functionExecuteServiceClassName");
            this.initFuncPageView(contentKey, fields, functionExecuteServiceClassName, expr);
        }
    }

    protected void initFuncPageView(String contentControlNum, List<Map<String, Object>> fields, String functionExecuteServiceClassName, String expr) {
        // Uses the same form id as FUNCTION_FORM_ID and passes no extra custom parameters.
        this.initFuncPageView("hbp_functiontemplate", null, contentControlNum, fields, functionExecuteServiceClassName, expr);
    }

    protected void initFuncPageView(String showFormId, Map<String, Object> cusParams, String contentControlNum, List<Map<String, Object>> fields, String functionExecuteServiceClassName, String expr) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(showFormId);
        // The sub-form is rendered inside the container whose key is contentControlNum, not as a
        // separate window.
        formShowParameter.getOpenStyle().setTargetKey(contentControlNum);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // When fields is null, no lookup maps are rebuilt, so whatever was cached before stays in
        // place.
        if (fields != null) {
            // key: $field$, value: baseDataNum, ex:$frm.field$=frm_entity
            Map<String, String> baseDataMap = Maps.newHashMapWithExpectedSize(fields.size());
            // key: $field$, value: enumEntityNum
            Map<String, String> enumEntityNumMap = Maps.newHashMapWithExpectedSize(fields.size());

            for (Map<String, Object> map : fields) {
                Object nameObj = map.get(FIELD_NAME);
                String name;
                // A field name is either a plain string or a serialized multilingual value. The
                // latter is round-tripped through fastjson into a LocaleString and reduced to the
                // current locale's text. The map is updated in place, so the sub-form always
                // receives plain names.
                if (nameObj instanceof String) {
                    name = (String)nameObj;
                } else {
                    LocaleString nameLocaleStr = (LocaleString)SerializationUtils.fromJsonString(JSONObject.toJSONString(nameObj), LocaleString.class);
                    name = nameLocaleStr.getLocaleValue();
                }
                map.put(FIELD_NAME, name);
                // ex:frm.field
                String number = (String) map.get(FIELD_NUMBER);
                // ex:basedata_id
                String baseDataNum = (String) map.get(BASE_DATA_NUM);
                // Only fields ending in ".name" or ".number" with a base data number are kept. For
                // example, number "frm.field.name" with baseDataNum "frm_entity" gives the entry
                // "$frm.field.name$" -> "frm_entity".
                if ((number.endsWith(".name") || number.endsWith(".number")) && HRStringUtils.isNotEmpty(baseDataNum)) {
                    baseDataMap.put("$" + number + "$", baseDataNum);
                }

                String enumEntityNum = (String) map.get("enumEntityNum");
                // Enum entities are keyed the same "$number$" way, whatever the suffix of the
                // number.
                if (HRStringUtils.isNotEmpty(enumEntityNum)) {
                    enumEntityNumMap.put("$" + number + "$", enumEntityNum);
                }
            }
            // Both maps are cached as JSON so that parseFunctionExpr can pass them to the service
            // later.
            this.getPageCache().put("baseDataMap", SerializationUtils.toJsonString(baseDataMap));
            this.getPageCache().put("enumEntityNumMap", SerializationUtils.toJsonString(enumEntityNumMap));
        }

        // パラメータを設定
        formShowParameter.setCustomParam(FIELDS, fields);
        // 数式内のフィールドをフィールド名称に置換する
        String displayExpr = expr;
        if (fields != null){
            // フィールドのnumberをキー、フィールド情報をvalueとする（重複時は先のものを採用）
            Map<String,Map<String, Object>> fieldMap = fields.stream().collect(Collectors.toMap(field -> (String) field.get(FIELD_NUMBER), Function.identity(), (k1, k2) -> k1));
            LOGGER.info("ReportFunctionSubPagePlugin fieldMap: {}", fieldMap);

            this.getPageCache().put(CACHE_KEY_FIELD_MAP, SerializationUtils.toJsonString(fieldMap));
            // The expression is shown with field numbers replaced by field names. When fields is
            // null, the raw expression is shown instead.
            displayExpr = replaceFieldName(expr, fields);
        }
        formShowParameter.setCustomParam(DISPLAY_FUNCTION_TEXT, displayExpr);
        formShowParameter.setCustomParam("functionExecuteServiceClassName", functionExecuteServiceClassName);
        // Forwards the host form's "status" parameter and its app id to the sub-form.
        formShowParameter.setCustomParam("status", getView().getFormShowParameter().getCustomParam("status"));
        formShowParameter.setCustomParam("bizAppNumber", getView().getFormShowParameter().getAppId());

        // Caller parameters are applied after the defaults, so a matching key overrides them.
        if (cusParams != null) {
            cusParams.entrySet().forEach(entry -> formShowParameter.setCustomParam(entry.getKey(), entry.getValue()));
        }

        this.getView().showForm(formShowParameter);
        this.getPageCache().put("functionExecuteServiceClassName", functionExecuteServiceClassName);
        // The page id is read from the show parameter after showForm, and is what every later
        // sub-view lookup depends on.
        this.getPageCache().put(FUNCTION_VIEW_PAGE_ID, formShowParameter.getPageId());
    }

    /**
     * Returns null when the sub-view can no longer be found. Otherwise it parses the sub-view's
     * current expression text, using the name-to-number JSON that the sub-view keeps under
     * "fields" and the maps cached by initFuncPageView. errorMsg is handed to the service
     * unchanged.
     */
    protected Map<String, Object> parseFunctionExpr(StringBuilder errorMsg) {
        String functionViewPageId = this.getPageCache().get(FUNCTION_VIEW_PAGE_ID);
        IFormView functionView = this.getView().getView(functionViewPageId);
        if (null != functionView) {
            // 数式
            String expr = (String) functionView.getModel().getValue(DISPLAY_FUNCTION_TEXT);
            // 入力項目
            String fieldStr = functionView.getPageCache().get(FIELDS);
            //  {"$frm.field$": "frm"}
            String baseDataMapStr = this.getPageCache().get("baseDataMap");
            // Defaults to an empty map when nothing is cached, so the service never gets null for
            // the base data or enum entity maps.
            Map<String, String> baseDataMap = Maps.newHashMapWithExpectedSize(16);
            if (HRStringUtils.isNotEmpty(baseDataMapStr)) {
                baseDataMap = (Map)SerializationUtils.fromJsonString(baseDataMapStr, Map.class);
            }

            // {"$frm.field$": "hpdi_paymethod"}
            String enumEntityNumMapStr = this.getPageCache().get("enumEntityNumMap");
            Map<String, String> enumEntityNumMap = Maps.newHashMapWithExpectedSize(16);
            if (HRStringUtils.isNotEmpty(enumEntityNumMapStr)) {
                enumEntityNumMap = (Map)SerializationUtils.fromJsonString(enumEntityNumMapStr, Map.class);
            }

            // {"frm.field": ["a"]}
            Map<String, List<String>> fileSourceEnumItemMap = null;
            String enumItemMapStr = this.getPageCache().get("enumItemMap");
            if (HRStringUtils.isNotEmpty(enumItemMapStr)) {
                fileSourceEnumItemMap = (Map)SerializationUtils.fromJsonString(enumItemMapStr, Map.class);
            }
            Map<String, Object> resultMap = functionSubPageService.parseFunctionExpr(errorMsg, expr, fieldStr, baseDataMap, enumEntityNumMap, fileSourceEnumItemMap);
            if (resultMap != null) {
                // The display expression is read from the sub-view again and added to the result
                // only when parsing returned a map.
                resultMap.put("displayExpr", this.getFunctionViewExpr());
            }
            return resultMap;
        } else {
            return null;
        }
    }

    @ExcludeFromJacocoGeneratedReport
    protected String getFunctionViewExpr() {
        String functionViewPageId = this.getPageCache().get(FUNCTION_VIEW_PAGE_ID);
        IFormView functionView = this.getView().getView(functionViewPageId);

        if (null != functionView) {
            return (String) functionView.getModel().getValue(DISPLAY_FUNCTION_TEXT);
        }
        return null;
    }

    /**
     * 项目を設定する.
     * @param fields 項目
     */
    @ExcludeFromJacocoGeneratedReport
    protected void updateFunctionViewForFields(List<Map<String,Object>> fields){
        String functionViewPageId = this.getPageCache().get(FUNCTION_VIEW_PAGE_ID);
        IFormView functionView = this.getView().getView(functionViewPageId);
        if (null != functionView) {
            // 入力項目をすべて削除する
            int entryCount = functionView.getModel().getEntryRowCount(ENTRY_FIELD);
            // Deletes every existing row by passing the index array 0..n-1, then creates exactly
            // fields.size() new rows. Row i therefore matches fields.get(i).
            functionView.getModel().deleteEntryRows(ENTRY_FIELD, getIntArray(entryCount));

            functionView.getModel().batchCreateNewEntryRow(ENTRY_FIELD, fields.size());
            // フィールド名称とフィールドコードのマッピング
            Map<String, String> fieldsMap = Maps.newHashMapWithExpectedSize(fields.size());
            for (int i = 0; i < fields.size(); i++) {
                functionView.getModel().setValue(FIELD_NAME, fields.get(i).get(FIELD_NAME), i);
                functionView.getModel().setValue(FIELD_NUMBER, fields.get(i).get(FIELD_NUMBER), i);
                functionView.getModel().setValue(FIELD_TYPE, fields.get(i).get(FIELD_TYPE), i);
                // The map is keyed by name, so when two fields share a name the later field's
                // number wins.
                fieldsMap.put((String) fields.get(i).get(FIELD_NAME), (String) fields.get(i).get(FIELD_NUMBER));
            }
            // Written into the sub-view's own cache, which is where parseFunctionExpr reads the
            // field mapping from.
            functionView.getPageCache().put(FIELDS, SerializationUtils.toJsonString(fieldsMap));

            // 項目リフレッシュメッセージ
            Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
            // The custom control receives the set of field names and the method "change".
            // sendFormAction then pushes this control data to the client.
            dataMap.put(FIELDS, fieldsMap.keySet());
            dataMap.put(METHOD_KEY, METHOD_CHANGE);
            CustomControl customcontrol = (CustomControl) functionView.getControl(CONTROL_EXPRESSION);
            customcontrol.setData(dataMap);
            this.getView().sendFormAction(functionView);
        }
    }

    @ExcludeFromJacocoGeneratedReport
    protected void updateFunctionViewForExpr(String expr){
        String functionViewPageId = this.getPageCache().get(FUNCTION_VIEW_PAGE_ID);
        IFormView functionView = this.getView().getView(functionViewPageId);
        if (null != functionView) {
            // 表現数式更新メッセージ
            Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
            // The "replaceAll" update type tells the control to replace the whole expression with
            // expr. The current Date is sent with it.
            dataMap.put(UPDATE_TYPE, UPDATE_TYPE_REPLACE_ALL);
            dataMap.put(KEY_DISPLAY_EXPR, expr);
            dataMap.put("now", new Date());
            CustomControl customcontrol = (CustomControl) functionView.getControl(CONTROL_EXPRESSION);
            customcontrol.setData(dataMap);
            this.getView().sendFormAction(functionView);
        }
    }

    protected Object preExecuteExpr(String expr, Map<String, Object> paramMap, StringBuilder errorMsg) {
        // Uses the service class name cached by initFuncPageView. It is null if that method never
        // ran.
        String functionExecuteServiceClassName = this.getPageCache().get("functionExecuteServiceClassName");
        return functionSubPageService.preExecuteExpr(expr, paramMap, errorMsg, functionExecuteServiceClassName);
    }

    /**
     * 数式が変更があったかどうかをチェックする.
     * @return 数式変更有無
     */
    @ExcludeFromJacocoGeneratedReport
    protected boolean isExprChanged() {
        String subPageId = this.getPageCache().get(FUNCTION_VIEW_PAGE_ID);
        IFormView functionView = this.getView().getView(subPageId);
        // Reports the dirty flag of the sub-view's data entity, that is, whether its model data
        // has changed.
        return functionView.getModel().getDataEntity().getDataEntityState().getDataEntityDirty();
    }

    private String replaceFieldName(String parsedExpr, List<Map<String, Object>> fields) {
        return functionSubPageService.replaceFieldName(parsedExpr, fields);
    }

    /**
     * 明細エントリの行indexを取得する
     * @param rowCount 行数
     * @return 行index
     */
    @ExcludeFromJacocoGeneratedReport
    private int[] getIntArray(int rowCount) {
        // Builds the row indexes to delete. For example, rowCount 3 gives {0, 1, 2}, and 0 gives
        // an empty array.
        int[] intArray = new int[rowCount];
        for (int rowI = 0; rowI < intArray.length; rowI++) {
            intArray[rowI] = rowI;
        }
        return intArray;
    }
}
