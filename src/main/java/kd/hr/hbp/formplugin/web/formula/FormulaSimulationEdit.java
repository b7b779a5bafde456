/*
 * Builds a simulation form at runtime from calculation items passed in as JSON custom parameters,
 * then runs one formula against the values the user enters. Every lifecycle hook re-parses the
 * same two parameters: the common item list, and the map of child items per array item.
 * loadCustomControlMetas adds the container layout, getEntityType registers a property per item on
 * a cloned entity type, beforeBindData fills the container with field controls, and onGetControl
 * rebuilds any control by key. The simulation operation gathers the entered values, calls the
 * calculation service and writes the outcome to calculateresult, while reset clears the inputs.
 */
package kd.hr.hbp.formplugin.web.formula;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.formula.FormulaCreateControlService;
import kd.hr.hbp.business.service.formula.cal.service.DefaultHRMPCalcService;
import kd.hr.hbp.business.service.formula.cal.vo.CalAllParamVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalItemVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultDetailVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultVO;
import kd.hr.hbp.business.service.formula.cal.vo.FormulaVO;
import kd.hr.hbp.business.service.formula.cal.vo.FunctionVO;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.ResultItem;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class FormulaSimulationEdit extends AbstractFormPlugin {

    /**
     * Custom parameter keys: a JSON list of CalItem for the top-level inputs, and a JSON object
     * mapping a key to the child CalItems of an array item. DATA_PREPARE is the key of the
     * container that holds the generated fields.
     */
    private static final String CAL_ITEM_LIST = "calItemsOfCommon";
    private static final String CHILD_CAL_ITEM_LIST = "childCalItemsOfArr";
    private static final String DATA_PREPARE = "dataprepare";
    /**
     * Scalar array types. onGetControl converts their data type unless the requested key ends with
     * "entry", and reset treats them as entries keyed by the lowercased unique code plus "entry".
     */
    private static final ArrayList<DataTypeEnum> typeEnumArrayList = Lists.newArrayList(DataTypeEnum.ARRAY_STRING,
        DataTypeEnum.ARRAY_INT, DataTypeEnum.ARRAY_NUM, DataTypeEnum.ARRAY_BOOLEAN, DataTypeEnum.ARRAY_DATE);
    /**
     * Types whose values live in an entry keyed directly by the lowercased unique code; reset
     * empties those entries and reseeds them with one row.
     */
    private static final ArrayList<DataTypeEnum> speTypeEnumArrayList = Lists.newArrayList(DataTypeEnum.ARRAY_DYNAMIC,
            DataTypeEnum.DYNAMIC_OBJECT);

    /**
     * Parses the child-item map with Jackson. Blank input yields an empty mutable map, so callers
     * can iterate and merge without null checks, while malformed JSON is rethrown unchecked and
     * aborts the calling hook.
     */
    private static Map<String, List<CalItem>> getChildCalItemsOfArr(String childCalItemsOfArrStr) {
        Map<String, List<CalItem>> childCalItemsOfArr;
        if (StringUtils.isNotBlank(childCalItemsOfArrStr)) {
            try {
                childCalItemsOfArr = new ObjectMapper().readValue(childCalItemsOfArrStr,
                    new TypeReference<Map<String, List<CalItem>>>() {});
            } catch (JsonProcessingException exception) {
                throw new RuntimeException(exception);
            }
        } else {
            childCalItemsOfArr = Maps.newHashMapWithExpectedSize(16);
        }
        return childCalItemsOfArr;
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        String calItemListStr = (String)((FormShowParameter)args.getSource()).getCustomParam(CAL_ITEM_LIST);
        if (StringUtils.isNotBlank(calItemListStr)) {
            List<CalItem> calItemsOfCommon = SerializationUtils.fromJsonStringToList(calItemListStr, CalItem.class);
            String childCalItemsOfArrStr = (String)((FormShowParameter)args.getSource()).getCustomParam(CHILD_CAL_ITEM_LIST);
            Map<String, List<CalItem>> childCalItemsOfArr = getChildCalItemsOfArr(childCalItemsOfArrStr);
            Map<String, Object> mapHead = new HashMap();
            mapHead.put("id", DATA_PREPARE);
            mapHead.put("items", FormulaCreateControlService.dynCreateControlBatch(calItemsOfCommon, childCalItemsOfArr));
            args.getItems().add(mapHead);
        }

    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        String calItemListStr = (String)getView().getFormShowParameter().getCustomParam(CAL_ITEM_LIST);
        if (StringUtils.isNotBlank(calItemListStr)) {
            List<CalItem> calItemsOfCommon = SerializationUtils.fromJsonStringToList(calItemListStr, CalItem.class);
            String childCalItemsOfArrStr = (String)getView().getFormShowParameter().getCustomParam(CHILD_CAL_ITEM_LIST);
            Map<String, List<CalItem>> childCalItemsOfArr = getChildCalItemsOfArr(childCalItemsOfArrStr);
            Container container = (Container)getControl(DATA_PREPARE);

            for (CalItem calItem : calItemsOfCommon) {
                if (DataTypeEnum.ARRAY_OBJECT != calItem.getDataType()) {
                    container.getItems()
                        .add(FormulaCreateControlService.dyCreateFieldApEdit(calItem, childCalItemsOfArr, getView()));
                }
            }
            // The controls are indexed in the view only after all of them have been appended, so
            // every item added in the loop is included.
            getView().createControlIndex(container.getItems());
        }

    }

    @Override
    public void onGetControl(OnGetControlArgs args) {
        super.onGetControl(args);
        String calItemListStr = (String)getView().getFormShowParameter().getCustomParam(CAL_ITEM_LIST);
        if (StringUtils.isNotBlank(calItemListStr)) {
            String key = args.getKey();
            List<CalItem> calItems = SerializationUtils.fromJsonStringToList(calItemListStr, CalItem.class);
            String childCalItemsOfArrStr = (String)getView().getFormShowParameter().getCustomParam(CHILD_CAL_ITEM_LIST);
            Map<String, List<CalItem>> childCalItemsOfArr = getChildCalItemsOfArr(childCalItemsOfArrStr);
            childCalItemsOfArr.values().stream().forEach(items -> {
                calItems.addAll(items);
            });
            // A key matches an item by unique code, by field number, or by unique code plus
            // "entry", ignoring case. For example, the key "salaryentry" matches an item whose
            // unique code is "SALARY". If several items match, findAny returns one of them.
            Optional<CalItem> any = calItems.stream()
                .filter((calItem1) -> key.equalsIgnoreCase(calItem1.getUniqueCode()) || key.equalsIgnoreCase(calItem1.getFieldNum())
                || key.equalsIgnoreCase(calItem1.getUniqueCode() + "entry"))
                .findAny();
            if (any.isPresent()) {
                CalItem calItem = (CalItem)any.get();
                // A scalar array item requested by a key that does not end in "entry" has its data
                // type replaced by the result of convertDataType before the control is built.
                // Under the entry key it keeps the array type.
                if (typeEnumArrayList.contains(calItem.getDataType()) && !key.endsWith("entry")) {
                    calItem.setDataType(FormulaCreateControlService.convertDataType(calItem.getDataType()));
                }

                if (DataTypeEnum.ARRAY_OBJECT != calItem.getDataType()) {
                    Control fieldEdit = FormulaCreateControlService.dyCreateFieldApEdit(calItem, childCalItemsOfArr, getView());
                    // The generated control takes the requested key as its id, key and, for field
                    // edits, field key, so the returned control answers to exactly the key the
                    // view asked for.
                    fieldEdit.setId(key);
                    fieldEdit.setKey(key);
                    if (fieldEdit instanceof FieldEdit) {
                        ((FieldEdit)fieldEdit).setFieldKey(key);
                    }

                    if (fieldEdit instanceof BasedataEdit) {
                        // Base data fields receive the item's query filters as a list. When the
                        // item has no filters, none are set.
                        QFilter[] qFilters = calItem.getqFilters();
                        if (!Objects.isNull(qFilters)) {
                            ((BasedataEdit) fieldEdit).setQFilters(Arrays.stream(qFilters).collect(Collectors.toList()));
                        }
                    }

                    args.setControl(fieldEdit);
                }
            }
        }

    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs args) {
        super.getEntityType(args);
        MainEntityType oldMainType = args.getOriginalEntityType();

        MainEntityType newMainType;
        try {
            newMainType = (MainEntityType)oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp,
                new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()),
                new Object[0]);
        }

        this.registerDynamicProps(newMainType);
        args.setNewEntityType(newMainType);
    }

    /**
     * Registers one field property on the cloned type for each common item except ARRAY_OBJECT,
     * the same set that beforeBindData creates controls for.
     */
    private void registerDynamicProps(MainEntityType newMainType) {
        String calItemListStr = (String)getView().getFormShowParameter().getCustomParam(CAL_ITEM_LIST);
        if (StringUtils.isNotBlank(calItemListStr)) {
            List<CalItem> calItemsOfCommon = SerializationUtils.fromJsonStringToList(calItemListStr, CalItem.class);
            String childCalItemsOfArrStr = (String)getView().getFormShowParameter().getCustomParam(CHILD_CAL_ITEM_LIST);
            Map<String, List<CalItem>> childCalItemsOfArr = getChildCalItemsOfArr(childCalItemsOfArrStr);

            for (CalItem calItem : calItemsOfCommon) {
                if (DataTypeEnum.ARRAY_OBJECT != calItem.getDataType()) {
                    FormulaCreateControlService.dynCreateFieldProp(newMainType, calItem, childCalItemsOfArr);
                }
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (operateKey.equals("simulation")) {
            this.simulation();
        } else if (operateKey.equals("reset")) {
            this.reset();
        }

    }

    /**
     * Clears the result field and then each common item's input, addressing each input by its
     * lowercased unique code.
     */
    private void reset() {
        this.getModel().setValue("calculateresult", null);
        String calItemListStr = (String)getView().getFormShowParameter().getCustomParam(CAL_ITEM_LIST);
        if (StringUtils.isNotBlank(calItemListStr)) {
            List<CalItem> calItems = SerializationUtils.fromJsonStringToList(calItemListStr, CalItem.class);

            for (CalItem calItem : calItems) {
                String key = calItem.getUniqueCode().toLowerCase(Locale.ROOT);
                // Entry-backed items are emptied and given one fresh row at index 0, so one blank
                // row is left to fill in. Scalar arrays use the key with the "entry" suffix, while
                // dynamic types use the plain key.
                if (typeEnumArrayList.contains(calItem.getDataType())) {
                    getView().updateView();
                    this.getModel().deleteEntryData(key + "entry");
                    this.getModel().insertEntryRow(key + "entry", 0);
                } else if (speTypeEnumArrayList.contains(calItem.getDataType())) {
                    getView().updateView();
                    this.getModel().deleteEntryData(key);
                    this.getModel().insertEntryRow(key, 0);
                } else {
                    // Every other item is a plain field and is set to null.
                    this.getModel().setValue(key, null);
                }

            }
        }

    }

    /**
     * Assembles a CalAllParamVO from at most one formula, the functions it uses, the result item's
     * definition and one parameter set under id "1", then calculates that set and shows the
     * outcome.
     */
    private void simulation() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        CalAllParamVO calAllParamVO = new CalAllParamVO();
        String paramId = "1";
        List<FormulaVO> calFormulaList = Lists.newArrayListWithCapacity(16);
        // A formula is added only when executeCode is non-empty. Its id and name come from the
        // formulaId and formulaName parameters.
        String executeExp = (String)formShowParameter.getCustomParam("executeCode");
        if (HRStringUtils.isNotEmpty(executeExp)) {
            String formulaName = (String)formShowParameter.getCustomParam("formulaName");
            FormulaVO formulaVO = new FormulaVO();
            formulaVO.setId(formShowParameter.getCustomParam("formulaId").toString());
            formulaVO.setName(formulaName);
            formulaVO.setExecuteCode(executeExp);
            calFormulaList.add(formulaVO);
        }

        calAllParamVO.setFormulaVOList(calFormulaList);
        List<FunctionVO> functionVOList = Lists.newArrayListWithCapacity(16);
        String fcUniqueCodeSet = (String)formShowParameter.getCustomParam("fcUniqueCodeSet");
        if (HRStringUtils.isNotEmpty(fcUniqueCodeSet)) {
            // fcUniqueCodeSet is a comma-separated list of function ids; for example, "12,34"
            // becomes {12L, 34L}. The matching hrcs_function records are loaded with name,
            // expression and import codes and converted to FunctionVOs. A non-numeric piece makes
            // Long.valueOf throw.
            Set<Long> ids = (Set)Arrays.stream(fcUniqueCodeSet.split(",")).map((id) -> Long.valueOf(id)).collect(Collectors.toSet());
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrcs_function");
            DynamicObject[] functionDys = hrBaseServiceHelper.load("name,funcexp,importentry.importcode", new QFilter[] { new QFilter("id", "in", ids) });

            for (DynamicObject functionDy : functionDys) {
                functionVOList.add(FunctionVO.getFunctionVO(functionDy));
            }
        }

        calAllParamVO.setFunctionVOList(functionVOList);
        String resultItemStr = (String)formShowParameter.getCustomParam("resultItem");
        // resultItemCode stays empty when no result item is passed. The result lookup after
        // calculation uses this same code.
        String resultItemCode = "";
        Map<String, CalItemVO> uniqueCodeCalItemMap = new HashMap(16);
        if (StringUtils.isNotBlank(resultItemStr)) {
            ResultItem resultItem = (ResultItem)SerializationUtils.fromJsonString(resultItemStr, ResultItem.class);
            resultItemCode = resultItem.getUniqueCode();
            CalItemVO calItemVO = new CalItemVO();
            calItemVO.setId(resultItem.getId());
            calItemVO.setName(resultItem.getName());
            calItemVO.setUniqueCode(resultItemCode);
            calItemVO.setDataType(resultItem.getDataType());
            calItemVO.setDataLength(resultItem.getDataLength());
            calItemVO.setScale(resultItem.getScale());
            uniqueCodeCalItemMap.put(resultItemCode, calItemVO);
        }

        calAllParamVO.setUniqueCodeCalItemMap(uniqueCodeCalItemMap);
        // paramVO maps each unique code, in its original case, to the value read from the model
        // under the lowercased key.
        Map<String, Map<String, Object>> paramIdToParamMap = new HashMap(16);
        Map<String, Object> paramVO = new HashMap(16);
        // Reads the same custom parameter as CAL_ITEM_LIST.
        String calItemListStr = (String)formShowParameter.getCustomParam("calItemsOfCommon");
        if (StringUtils.isNotBlank(calItemListStr)) {
            List<CalItem> calItems = SerializationUtils.fromJsonStringToList(calItemListStr, CalItem.class);

            for (CalItem calItem : calItems) {
                String uniqueCode = calItem.getUniqueCode();
                String key = uniqueCode.toLowerCase(Locale.ROOT);
                if (DataTypeEnum.DYNAMIC_OBJECT == calItem.getDataType()) {
                    // DYNAMIC_OBJECT items pass their entry rows as a DynamicObject array.
                    paramVO.put(uniqueCode, this.getModel().getEntryEntity(key).toArray(new DynamicObject[0]));
                } else if (DataTypeEnum.ARRAY_DYNAMIC == calItem.getDataType()) {
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(key);
                    // ARRAY_DYNAMIC items pass one map per entry row, from each property name to
                    // its value. For example, an entry with two rows yields an array of two maps.
                    Map[] varMaps = new Map[entryEntity.size()];

                    for (int index = 0; index < entryEntity.size(); ++index) {
                        Map<String, Object> map = Maps.newHashMap();
                        DynamicObject dynamicObject = entryEntity.get(index);
                        for (IDataEntityProperty property : dynamicObject.getDataEntityType().getProperties()) {
                            map.put(property.getName(), dynamicObject.get(property.getName()));
                        }
                        varMaps[index] = map;
                    }
                    paramVO.put(uniqueCode, varMaps);
                } else if (typeEnumArrayList.contains(calItem.getDataType())) {
                    // Scalar array items pass the values of their entry's rows, one per row.
                    paramVO.put(uniqueCode, this.getModel().getEntryEntity(key + "entry").stream().map(row -> row.get(key)).toArray());
                } else {
                    // Items whose parent type is ARRAY_DYNAMIC are skipped, so no standalone value
                    // is read for them.
                    if (DataTypeEnum.ARRAY_DYNAMIC == calItem.getParentDataType()) {
                        continue;
                    }
                    paramVO.put(uniqueCode, this.getModel().getValue(key));
                }
            }
        }

        paramIdToParamMap.put(paramId, paramVO);
        calAllParamVO.setParamIdToParamMap(paramIdToParamMap);
        DefaultHRMPCalcService service = DefaultHRMPCalcService.getInstance();

        try {
            // Only parameter set "1" is calculated. On success, the value stored in the sum result
            // map under the result item's code goes into calculateresult, which is left empty when
            // the map has no entry for that code; otherwise the same field receives the calc
            // record's error message. Any exception is rethrown unchecked.
            Map<String, CalResultDetailVO> cal = service.calc(calAllParamVO, Lists.newArrayList(new String[] { paramId }));
            CalResultDetailVO calResultDetailVO = cal.get(paramId);
            if (calResultDetailVO.getCalRecord().isSuccess()) {
                CalResultVO calResultVO = calResultDetailVO.getSumResultMap().get(resultItemCode);
                this.getModel().setValue("calculateresult", calResultVO == null ? null : calResultVO.getCalResultValue());
            } else {
                this.getModel().setValue("calculateresult", calResultDetailVO.getCalRecord().getErrorMsg());
            }
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
    }
}
