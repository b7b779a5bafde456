/*
 * Fills the "entryentity" grid with one row per input parameter of a scene, giving the group, the
 * item name and a display value. afterCreateNewData reads the scene id and a serialized parameter
 * map from custom parameters, then gets the scene's grouped input definitions from ParamsUtil. For
 * each group with a number it looks up that group's value in the map. It turns every child, or
 * every grandchild of a level-2 child, into a row through setValue. setValue picks the child's
 * value out of the group value, and formatValue turns it into text using the request language and
 * the user's date format.
 */
package kd.hr.hbp.formplugin.web.coordination;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.hr.ruleengine.enums.ParamTypeEnum;
import kd.bos.ext.hr.ruleengine.utils.ParamsUtil;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.inte.service.InteServiceImpl;
import kd.hr.hbp.common.constants.coordination.EmpChangeCoordinationConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 按情景的输入参数定义，将传入的参数值按分组、参数项展示到分录中.
 */
public final class EmpChangeCoordParamPlugin extends AbstractFormPlugin implements EmpChangeCoordinationConstants {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 情景id
        Long sceneId = (Long) getView().getFormShowParameter().getCustomParam("scene");
        // 输入参数
        String base64 = (String) getView().getFormShowParameter().getCustomParam("param");
        // Stays null when "param" is empty; rows are still added, but every value is then
        // formatted from null.
        Map<String, Object> plainParamsMap = null;
        if (!HRStringUtils.isEmpty(base64)) {
            // 解析参数
            plainParamsMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(base64);
        }

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // 情景输入参数分组定义
        List<Map<String, String>> inputParam = ParamsUtil.getInputParam(sceneId);
        // 当前请求上下文lang
        String lang = RequestContext.get().getLang().name();
        // 平台内部接口获取用户格式化配置
        InteServiceImpl intService = new InteServiceImpl();
        // The user format map supplies the date pattern used by formatValue.
        Map<String, Object> userFormat = intService.getUserFormat(RequestContext.get().getCurrUserId());
        for (Map<String, String> map : inputParam) {
            // 必须拥有number属性， 用于匹配key值
            String groupNum = map.get("number");
            // Groups without a number are skipped and add no rows.
            if (HRStringUtils.isEmpty(groupNum)) {
                continue;
            }
            // 分组对应的参数值
            Object value = null;
            if (plainParamsMap != null) {
                // 去掉分组编码中第一个点及之后的部分
                int index = groupNum.indexOf(".");
                if (index != -1) {
                    groupNum = groupNum.substring(0, index);
                }
                value = plainParamsMap.get(groupNum);
            }
            // 获取分组名
            String name = map.get("name");
            // The group label is the definition's name, or its text when the name is empty;
            // setValue also strips it from item names.
            String group;
            // 没有name时取text作为分组名称
            if (!HRStringUtils.isEmpty(name)) {
                group = name;
            } else {
                group = map.get("text");
            }
            // 分组下的参数项集合
            String children = map.get("children");
            List<Map<String, String>> childrenList = (List<Map<String, String>>) SerializationUtils
                .fromJsonString(children, List.class);

            for (Map<String, String> childrenMap : childrenList) {
                // 参数项编码
                String fieldNum = childrenMap.get("number");

                // Level-2 children hold nested definitions; each nested item becomes its own row,
                // and the level-2 child adds no row of its own.
                if ("2".equals(childrenMap.get("level"))) {
                    String secChildren = childrenMap.get("children");
                    String entityNumber = childrenMap.get("entityNumber");
                    List<Map<String, String>> secChildrenList = (List<Map<String, String>>) SerializationUtils
                            .fromJsonString(secChildren, List.class);

                    for (Map<String, String> secChildrenMap : secChildrenList) {
                        fieldNum = secChildrenMap.get("number");
                        // Example: entityNumber "ent" and number "ent.a.b.c" give "a.b.c", and the
                        // last two segments give the key "b.c". At least two segments must remain,
                        // or the index below goes out of range.
                        fieldNum = fieldNum.replace(entityNumber + ".", "");

                        String[] split = fieldNum.split("\\.");

                        fieldNum = split[split.length - 2] + "." + split[split.length - 1];

                        setValue(entryEntity, group, secChildrenMap, fieldNum, lang, userFormat, value);
                    }
                }else {

                    /**
                     *  去掉编码中的 .id 后缀，并取最后一段作为从参数值中取值的键
                     */
                    int idIndex = fieldNum.lastIndexOf(".id");
                    // Only a trailing ".id" is removed: "x.org.id" gives "org", while "x.idcard"
                    // keeps its ending and gives "idcard".
                    if (idIndex != -1 && idIndex == fieldNum.length() - 3) {
                        fieldNum = fieldNum.substring(0, idIndex);
                    }
                    fieldNum = fieldNum.substring(fieldNum.lastIndexOf(".") + 1);
                    setValue(entryEntity, group, childrenMap, fieldNum, lang, userFormat, value);
                }
            }
        }
    }

    /**
     * Adds one grid row for a parameter item and resolves its display text from the group value.
     */
    private void setValue(DynamicObjectCollection entryEntity, String group,
                          Map<String, String> childrenMap, String fieldNum, String lang,
                          Map<String, Object> userFormat, Object value){

        String name = childrenMap.get("name");
        if (HRStringUtils.isEmpty(name)) {
            name = childrenMap.get("text");
        }
        // Example: group "Basic" and item name "Basic.Age" are shown as "Age". The name or text
        // must be present, because replace is called on it.
        name = name.replace(group + ".", "");

        // The row is added before any value is found, so every item appears even when its value is
        // missing.
        DynamicObject row = entryEntity.addNew();
        row.set("group", group);
        row.set("item", name);
        /**
         * 参数值可能是基础资料对象、多语言Map或普通值，均转换为字符串后显示
         */
        if (value instanceof Map) {
            // 取字段对应的值
            Object sonValue = ((Map<String, Object>) value).get(fieldNum);
            // Data objects show their "name" property, or "fname" if that is the one present, in
            // the current locale; with neither, the value is null.
            if (sonValue instanceof DynamicObject) {
                // 基础资料对象
                DynamicObject baseDataObj = (DynamicObject) sonValue;

                ILocaleString baseDataName = null;
                if (baseDataObj.getDynamicObjectType().getProperties().containsKey("name")) {
                    baseDataName = baseDataObj.getLocaleString("name");
                } else if (baseDataObj.getDynamicObjectType().getProperties().containsKey("fname")) {
                    baseDataName = baseDataObj.getLocaleString("fname");
                }
                row.set("value", baseDataName == null ? null : baseDataName.getLocaleValue());
            } else if (sonValue instanceof Map) {

                // 多语言名称，按当前语言取值
                Map<String, String> baseDataName = (Map<String, String>) ((Map<String, Object>) sonValue).get("name");
                // A map value is read as a language map under "name", keyed by the request
                // language name.
                row.set("value", baseDataName == null ? null : baseDataName.get(lang));

            } else {

                row.set("value", formatValue(childrenMap, userFormat, lang, sonValue));
            }
        } else {
            // When the group value is not a map, every item in the group is formatted from that
            // same value.
            row.set("value", formatValue(childrenMap, userFormat, lang, value));
        }
    }

    /**
     * Enum definitions take precedence over the type; dates use the user's "dateFormat", and any
     * other value falls back to toString.
     */
    private String formatValue(Map<String, String> childrenMap, Map<String, Object> userFormat, String langName, Object value) {
        String enumListStr = childrenMap.get("enumList");
        String type = childrenMap.get("type");

        // 枚举类型显示匹配枚举项的名称
        if (!HRStringUtils.isEmpty(enumListStr)) {

            List<Map<String, Object>> enumList = (List<Map<String, Object>>) SerializationUtils.fromJsonString(enumListStr, List.class);
            for(Map<String, Object> map: enumList) {
                // Matched with Objects.equals, so the stored value and the enum value must have
                // the same type. With no match the loop ends and toString is used.
                if(Objects.equals(map.get("value"), value)){
                    Map<String, String> langMap = (Map<String, String>) map.get("name");
                    return langMap.get(langName);
                }
            }
        } else {
            // A non-null date value must be a Date for this cast.
            if (ParamTypeEnum.DATE.getValue().equals(type) && value != null) {
                String dateFormat = (String) userFormat.get("dateFormat");
                return HRDateTimeUtils.format((Date) value, dateFormat);
            }
            if (ParamTypeEnum.NUMBER.getValue().equals(type) && value == null) {
                // A missing number is shown as "0.0" rather than empty.
                return "0.0";
            }
        }
        return value == null ? null : value.toString();
    }
}
