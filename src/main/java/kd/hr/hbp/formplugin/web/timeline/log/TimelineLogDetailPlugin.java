/*
 * Shows one timeline log record's change content as a drill-down tree grid of fields with old and
 * new values. setBillData loads the log's modifycontent JSON and caches it in the page cache along
 * with the entity number and the user's time zone. Every later step re-parses that cached JSON
 * instead of querying again. Clicking a row marked with the ">" next value calls one of four
 * handlers, chosen by how many dot-separated segments its entry key has. Clicks on the bill,
 * entryentity, entryentityline and subentryentity controls jump back to a shallower level. The
 * opName field and the cached entryKey are shared between handlers, so getOpName must run before a
 * row's op column is written.
 */
package kd.hr.hbp.formplugin.web.timeline.log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.annotation.PluginEvent;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.hr.hbp.business.log.utils.LogHandlerUtil;
import kd.hr.hbp.common.constants.timeline.TimelineLogConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.ReportTimeZoneUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hbp.formplugin.web.log.HRLogDetailPlugin;
import kd.sdk.annotation.SdkInternal;

/**
 * <b> 流水记录的详情界面</b>
 *
 */
@SdkInternal
public class TimelineLogDetailPlugin extends HRDataBaseEdit
        implements RowClickEventListener, EntryGridBindDataListener, TimelineLogConstants {
    /**
     * Column key of the tree grid that holds the drill-down marker. Rows whose value equals SEP
     * (">") open a deeper level when clicked, and entryGridBindData hides this column when no
     * bound row carries the marker.
     */
    public static final String NEXT = "next";
    private static final String TREEENTRYENTITY = "treeentryentity";
    private static final String MODIFYCONTENT = "modifycontent";
    /**
     * Page-cache key under which setBillData stores the raw modifycontent JSON. Every handler
     * re-parses this string into a LinkedHashMap, so the grid keeps the key order of the stored
     * JSON.
     */
    private static final String MODIFY_CONTENT_CACHE_KEY = "modifyContent";
    private static final String PKID = "pkId";
    private static final String TEXT = "text";
    private static final String POINT = ".";
    private static final String LOGDETAILPLUGIN_0 = "TimeLineLogDetailPlugin_0";
    private static final String LOGDETAILPLUGIN_1 = "TimeLineLogDetailPlugin_1";
    private static final String LOGDETAILPLUGIN_2 = "TimeLineLogDetailPlugin_2";
    private static final String HRMP_HBP_FORMPLUGIN = "hrmp-hbp-formplugin";
    /**
     * Control keys made visible together with each drill level: l1 with entryentity, l2 with
     * entryentityline, l3 with subentryentity and l4 with subentryentityline. setBillData hides
     * all of them.
     */
    private static final String L1 = "l1";
    private static final String L2 = "l2";
    private static final String L3 = "l3";
    private static final String L4 = "l4";
    private static final String BILL = "bill";
    private static final String ENTRYENTITY = "entryentity";
    private static final String SUBENTRYENTITY = "subentryentity";
    private static final String ENTRYENTITYLINE = "entryentityline";
    private static final String SUBENTRYENTITYLINE = "subentryentityline";
    private static final String FIELD_NAME = "fieldname";
    /**
     * Used both as a tree-grid column and as a page-cache key. Its value is a dot-separated path
     * such as items.row1new.lines.line2modify, where a segment may end in an op suffix (new,
     * delete or modify) that the handlers either strip or compare with a row's op.
     */
    private static final String ENTRY_KEY = "entrykey";
    private static final String SEP = ">";
    private static final String OLD_VALUE = "oldvalue";
    private static final String NEW_VALUE = "newvalue";
    private static final String RED_COLOR = "#E1453E";
    private static final String GREEN_COLOR = "#26B175";
    private static final String BLUE_COLOR = "#55A0F5";

    /**
     * 定义了日志类
     */
    private static final Log LOGGER = LogFactory.getLog(HRLogDetailPlugin.class);

    /**
     * Shared scratch state: getOpName writes the localized op label here instead of returning it,
     * and row builders read it right afterwards. Any reordering that writes a row's op column
     * before the matching getOpName call shows the previous row's label.
     */
    private String opName;

    /**
     * Renders the top level as soon as the form's data is created, which also fills the page cache
     * that every other handler reads.
     */
    @Override
    @PluginEvent(enableOverride = true)
    public void afterCreateNewData(EventObject e) {

        setBillData();

    }

    /**
     * Drill-down entry point; only rows whose next column holds SEP react. The depth of the
     * clicked row's entry key picks the handler: items goes to handleMainEntity, items.row1 to
     * handleSubEntity, items.row1.lines to handlThreeEntity and items.row1.lines.line2 to
     * handleFourEntity. Keys with more than four segments only refresh the grid.
     */
    @Override
    @SuppressWarnings({"unchecked"})
    public void entryRowClick(RowClickEvent evt) {

        DynamicObject entryDy = getModel().getEntryEntity(TREEENTRYENTITY)
                .get(evt.getRow());
        String n = entryDy.getString(NEXT);
        if (n != null && n.equals(SEP)) {
            // 标识需要点击右箭头时，右面展开的单据体才可见
            getView().setVisible(Boolean.TRUE, new String[]{L1, ENTRYENTITY});
            // Metadata for the target level's label control, so that label shows the clicked row's
            // field name.
            Map<String, Object> buttonName = new HashMap<>();
            buttonName.put(TEXT, new LocaleString(entryDy.getString(FIELD_NAME)));
            String entryKey = entryDy.getString(ENTRY_KEY);
            // Stored so that a later click on a shallower level label, or a toggle in
            // propertyChanged, can rebuild the view from this path.
            getPageCache().put(ENTRY_KEY, entryKey);
            String entityId = getPageCache().get("entityId");
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
            // A single-segment key comes from a top-level row. It is only drilled into when the
            // entity metadata declares it an entry property; otherwise the method returns before
            // the grid is rebuilt, with l1 and entryentity already shown.
            if (!entryKey.contains(POINT)) {
                IDataEntityProperty currentKeyEntity = dataEntityType.findProperty(entryKey);
                // 非单据体第一级entrykey中没有.会报错
                if (!(currentKeyEntity instanceof EntryProp)) {
                    return;
                }
                // 主表
                handleMainEntity(buttonName, entryKey);
            } else if (entryKey.split("\\.").length == 2) {
                // 子表
                handleSubEntity(buttonName, entryKey);
            } else if (entryKey.split("\\.").length == 3) {
                // 第三级
                handlThreeEntity(buttonName, entryKey);
            } else if (entryKey.split("\\.").length == 4) {
                // 第三级的单据体
                handleFourEntity(buttonName, entryKey);
            }
            // Pushes the rebuilt rows to the client; the handlers above only change the model.
            getView().updateView(TREEENTRYENTITY);
        }
    }

    /**
     * Deepest level: shows the fields of one sub-entry row. getJsonObject walks the cached JSON
     * along all four key segments to find that row. Every key other than op, title and pk then
     * becomes one grid row holding its title and its time-zone-adjusted old and new values. The
     * row's op key sets opName, and because all keys are collected before any row is written,
     * every field row gets that same label.
     */
    private void handleFourEntity(Map<String, Object> buttonName, String entryKey) {
        getView().setVisible(Boolean.TRUE, new String[]{L4, SUBENTRYENTITYLINE});
        getView().updateControlMetadata(SUBENTRYENTITYLINE, buttonName);
        // Clears the previous level before the new rows are created, so the index-based filling
        // below starts at row 0.
        getModel().deleteEntryData(TREEENTRYENTITY);
        String modifyContent = getPageCache().get(MODIFY_CONTENT_CACHE_KEY);
        LinkedHashMap<String, Object> modifyContentMap = JSON.parseObject(modifyContent,
                new TypeReference<LinkedHashMap<String, Object>>() {
        });
        Iterator<Map.Entry<String, Object>> modifyContentEntrySet = modifyContentMap.entrySet()
                .iterator();
        JSONObject subEntryEntityLine = getJsonObject(entryKey, modifyContentEntrySet);
        Iterator<Map.Entry<String, Object>> modifySubEntryEntityLineIt = subEntryEntityLine
                .entrySet().iterator();
        List<Map<String, Object>> list = Lists
                .newArrayListWithExpectedSize(subEntryEntityLine.entrySet().size());
        while (modifySubEntryEntityLineIt.hasNext()) {
            Map<String, Object> map = new LinkedHashMap<>();
            Map.Entry<String, Object> next = modifySubEntryEntityLineIt.next();
            String k = next.getKey();
            Object value = next.getValue();
            // op is consumed for its label rather than shown as a field.
            if ("op".equals(k)) {
                getOpName(value);
                continue;
            }
            // title and pk describe the row itself and are not listed as fields.
            if (HRStringUtils.equals("title", k) || HRStringUtils.equals("pk", k)) {
                continue;
            }
            map.put(k, value);
            list.add(map);
        }
        // Rows are created in one batch and then filled by index, so list order is grid order.
        getModel().batchCreateNewEntryRow(TREEENTRYENTITY, list.size());
        DynamicObjectCollection currentEntryEntity = getModel().getEntryEntity(TREEENTRYENTITY);
        String entityId = getPageCache().get("entityId");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
        for (int i = 0; i < list.size(); i++) {
            DynamicObject target = currentEntryEntity.get(i);
            // Each list element is a one-entry map. Its value is the field's JSON object with
            // title, old and new, and its key is the field key used for the date lookup.
            JSONObject j = (JSONObject) list.get(i).entrySet().iterator().next().getValue();
            String nextKey = list.get(i).entrySet().iterator().next().getKey();
            target.set(FIELD_NAME, j.get("title"));
            target.set("op", opName);
            if (j.get("old") != null) {
                Object value = j.get("old");
                // Date and datetime fields are reformatted for the user; other values pass through
                // unchanged.
                value = handleTimeZone(nextKey, value, dataEntityType);
                target.set(OLD_VALUE, value);

            }
            if (j.get("new") != null) {
                Object value = j.get("new");
                value = handleTimeZone(nextKey, value, dataEntityType);
                target.set(NEW_VALUE, value);
            }
        }
    }

    /**
     * Finds a sub-entry row for a four-segment key. It scans the top-level entries for the one
     * whose key equals the first segment with any op suffix removed, then lets subEntryEntity
     * search each of that entry's rows. It returns an empty JSONObject when nothing matches, which
     * leaves the grid empty. The iterator passed in is fully consumed.
     */
    private JSONObject getJsonObject(String key,
            Iterator<Map.Entry<String, Object>> modifyContentEntrySet) {
        JSONObject subEntryEntityLine = new JSONObject();
        while (modifyContentEntrySet.hasNext()) {
            Map.Entry<String, Object> next = modifyContentEntrySet.next();
            String topEntryKey = removeOpTypeOfEnd(key.split("\\.")[0]);
            if (next.getKey().equals(topEntryKey)) {
                // 单据体第一级
                for (JSONObject jo : (List<JSONObject>) next.getValue()) {
                    subEntryEntityLine = subEntryEntity(key, subEntryEntityLine, jo);
                }
            }
        }
        return subEntryEntityLine;
    }

    /**
     * Matches an entry row by comparing the part of its title after the first dot with the second
     * key segment; any op suffix on that segment is ignored here. Inside a matching row it reads
     * the list under the third segment (suffix removed). From that list it picks the sub-row whose
     * title suffix equals the fourth segment and whose op equals that segment's suffix. If several
     * rows match, the last one wins; if none do, the passed-in object is returned unchanged.
     */
    private JSONObject subEntryEntity(String key, JSONObject subEntryEntityLine, JSONObject jo) {
        String rowName = removeOpTypeOfEnd(key.split("\\.")[1]);
        if (jo.get("title").toString().split("\\.")[1].equals(rowName)) {

            String subEntryKey = removeOpTypeOfEnd(key.split("\\.")[2]);
            // 第二级
            List<JSONObject> subEntryEntity = (List<JSONObject>) jo.get(subEntryKey);
            for (JSONObject j : subEntryEntity) {
                // The fourth segment is split into name and op suffix. For example, line2modify
                // gives name line2 and opType modify, while plain line2 gives an empty opType,
                // which matches only rows without an op.
                String str = key.split("\\.")[3];
                String opType = "";
                if (str.endsWith("new")) {
                    opType = str.substring(str.length() - "new".length());
                    str = str.substring(0, str.length() - "new".length());
                }
                if (str.endsWith("delete")) {
                    opType = str.substring(str.length() - "delete".length());
                    str = str.substring(0, str.length() - "delete".length());
                }
                if (str.endsWith("modify")) {
                    opType = str.substring(str.length() - "modify".length());
                    str = str.substring(0, str.length() - "modify".length());
                }
                // 判断分录是否要进行显示过滤
                String joF = j.get("op") == null ? "" : j.get("op").toString();
                if (j.get("title").toString().split("\\.")[1].equals(str)
                        && HRStringUtils.equals(joF, opType)) {
                    subEntryEntityLine = j;
                }
            }
        }
        return subEntryEntityLine;
    }

    /**
     * Third level: lists the rows of a sub-entry nested inside one entry row. getSubEntryEntity is
     * called once per top-level key and returns the matched sub-entry list. setThreeTarget then
     * turns each row into one drill-down line with a four-segment entry key.
     */
    private void handlThreeEntity(Map<String, Object> buttonName, String entryKey) {
        getView().setVisible(Boolean.TRUE, new String[]{L3, SUBENTRYENTITY});
        getView().updateControlMetadata(SUBENTRYENTITY, buttonName);
        getModel().deleteEntryData(TREEENTRYENTITY);
        String modifyContent = getPageCache().get(MODIFY_CONTENT_CACHE_KEY);
        LinkedHashMap<String, Object> modifyContentMap = JSON.parseObject(modifyContent,
                new TypeReference<LinkedHashMap<String, Object>>() {
        });
        Iterator<Map.Entry<String, Object>> modifyContentEntrySet = modifyContentMap.entrySet()
                .iterator();
        // Untyped list because the sub-entry rows are read through an unchecked cast. It stays
        // empty when no entry row matches, giving an empty grid.
        List subEntryEntity = new ArrayList<>();
        while (modifyContentEntrySet.hasNext()) {
            // Each call consumes exactly one entry from the iterator, so this loop visits every
            // top-level key once.
            subEntryEntity = getSubEntryEntity(entryKey, modifyContentEntrySet, subEntryEntity);
        }
        getModel().batchCreateNewEntryRow(TREEENTRYENTITY, subEntryEntity.size());
        DynamicObjectCollection currentEntryEntity = getModel().getEntryEntity(TREEENTRYENTITY);
        for (int i = 0; i < subEntryEntity.size(); i++) {
            DynamicObject target = currentEntryEntity.get(i);
            Iterator<Map.Entry<String, Object>> it = ((JSONObject) subEntryEntity.get(i)).entrySet()
                    .iterator();
            // Every key of the row is visited, but only title writes to the grid; setThreeTarget
            // skips the other keys.
            while (it.hasNext()) {
                setThreeTarget(entryKey, subEntryEntity, i, target, it);
            }
        }
    }

    /**
     * Writes a drill-down line for one sub-entry row when the visited key is title. The row's raw
     * op is stored first and then replaced by its label through getOpName. The new entry key
     * appends the title's part after the first dot plus the raw op. For example, key
     * items.row1.lines with title Lines.line2 and op delete gives items.row1.lines.line2delete.
     */
    private void setThreeTarget(String key, List subEntryEntity, int i, DynamicObject target,
            Iterator<Map.Entry<String, Object>> it) {
        Map.Entry<String, Object> next = it.next();
        String k = next.getKey();
        Object v = next.getValue();
        if ("title".equals(k)) {

            opName = (String) ((JSONObject) subEntryEntity.get(i)).get("op");
            getOpName(opName);
            String fo = ((JSONObject) subEntryEntity.get(i)).get("op") == null ? ""
                    : ((JSONObject) subEntryEntity.get(i)).get("op").toString();
            target.set(ENTRY_KEY, key + POINT + v.toString().split("\\.")[1] + fo);
            target.set(FIELD_NAME, v);
            target.set("op", opName);
            target.set(NEXT, SEP);
        }
    }

    /**
     * Advances the iterator by one entry. If the entry's key equals the first key segment without
     * its op suffix, it searches that entry's rows for the one matching the second segment by name
     * and op suffix. From the matching row it returns the list stored under the third segment with
     * its suffix removed. Otherwise it returns the list it was given, so an earlier match survives
     * later keys that do not match.
     */
    private List getSubEntryEntity(String key,
            Iterator<Map.Entry<String, Object>> modifyContentEntrySet, List subEntryEntity) {
        Map.Entry<String, Object> next = modifyContentEntrySet.next();
        String topEntryKey = removeOpTypeOfEnd(key.split("\\.")[0]);
        if (next.getKey().equals(topEntryKey)) {
            // 单据体第一级
            for (JSONObject jo : (List<JSONObject>) next.getValue()) {
                // Splits the second segment into name and op, e.g. row1new gives name row1 and
                // opType new.
                String str = key.split("\\.")[1];
                String opType = "";
                if (str.endsWith("new")) {
                    opType = str.substring(str.length() - "new".length());
                    str = str.substring(0, str.length() - "new".length());
                }
                if (str.endsWith("delete")) {
                    opType = str.substring(str.length() - "delete".length());
                    str = str.substring(0, str.length() - "delete".length());
                }
                if (str.endsWith("modify")) {
                    opType = str.substring(str.length() - "modify".length());
                    str = str.substring(0, str.length() - "modify".length());
                }
                // 判断分录是否要进行显示过滤
                String joF = jo.get("op") == null ? "" : jo.get("op").toString();
                if (jo.get("title").toString().split("\\.")[1].equals(str)
                        && HRStringUtils.equals(joF, opType)) {
                    // 第二级
                    String subEntryKey = removeOpTypeOfEnd(key.split("\\.")[2]);
                    // Last matching row wins if several rows share the same title suffix and op.
                    subEntryEntity = (List) jo.get(subEntryKey);
                }
            }
        }
        return subEntryEntity;
    }

    /**
     * Strips one trailing op word, checked in the order new, delete, modify on the progressively
     * shortened string. For example, itemsmodify gives items, and items stays items. A name that
     * itself ends in one of these words is shortened the same way: renew gives re. Used wherever a
     * segment is compared with a JSON key rather than with a row's op.
     */
    private String removeOpTypeOfEnd(String str) {
        if (str.endsWith("new")) {
            str = str.substring(0, str.length() - "new".length());
        }
        if (str.endsWith("delete")) {
            str = str.substring(0, str.length() - "delete".length());
        }
        if (str.endsWith("modify")) {
            str = str.substring(0, str.length() - "modify".length());
        }
        return str;
    }

    /**
     * Second level: shows the fields of one entry row. getJsonObject is applied to each top-level
     * entry to find the row named by the key's second segment and its op suffix. op sets opName,
     * and title and pk are skipped. The remaining keys become grid rows, with plain fields first
     * and nested sub-entry lists appended after them, so drill-down rows always sit at the bottom.
     */
    private void handleSubEntity(Map<String, Object> buttonName, String entryKey) {
        getView().updateControlMetadata(ENTRYENTITYLINE, buttonName);
        getView().setVisible(Boolean.TRUE, new String[]{L2, ENTRYENTITYLINE});
        String modifyContent = getPageCache().get(MODIFY_CONTENT_CACHE_KEY);
        LinkedHashMap<String, Object> modifyContentMap = JSON.parseObject(modifyContent,
                new TypeReference<LinkedHashMap<String, Object>>() {
        });
        JSONObject modifyEntryEntityLine = new JSONObject();
        for (Map.Entry<String, Object> entry : modifyContentMap.entrySet()) {
            // The running result is threaded through every entry, so the last matching row across
            // all entries is kept.
            modifyEntryEntityLine = getJsonObject(entryKey, entry, modifyEntryEntityLine);
        }
        Iterator<Map.Entry<String, Object>> modifyEntryEntityLineSet = modifyEntryEntityLine
                .entrySet().iterator();
        List<Map<String, Object>> list = Lists
                .newArrayListWithExpectedSize(modifyEntryEntityLine.entrySet().size());
        List<Map<String, Object>> containsSubEntryEntityList = Lists
                .newArrayListWithExpectedSize(modifyEntryEntityLine.entrySet().size());
        while (modifyEntryEntityLineSet.hasNext()) {
            Map<String, Object> map = new LinkedHashMap<>();
            Map.Entry<String, Object> next = modifyEntryEntityLineSet.next();
            String k = next.getKey();
            Object value = next.getValue();
            if ("op".equals(k)) {
                getOpName(value);
                continue;
            }
            if (HRStringUtils.equals("title", k) || HRStringUtils.equals("pk", k)) {
                continue;
            }
            if (value instanceof List) {
                map.put(k, value);
                containsSubEntryEntityList.add(map);
                continue;
            }
            map.put(k, value);
            list.add(map);
        }
        // Example: keys title, op, name, lines (a list) and age produce the rows name, age, lines,
        // in that order.
        list.addAll(containsSubEntryEntityList);
        getModel().deleteEntryData(TREEENTRYENTITY);
        getModel().batchCreateNewEntryRow(TREEENTRYENTITY, list.size());
        DynamicObjectCollection currentEntryEntity = getModel().getEntryEntity(TREEENTRYENTITY);
        String entityId = getPageCache().get("entityId");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
        for (int i = 0; i < list.size(); i++) {
            setSubEntryTarget(entryKey, list, currentEntryEntity, i, dataEntityType);
        }
    }

    /**
     * Checks one top-level entry against the first key segment. Inside it, it picks the row whose
     * title after the first dot equals the second segment without its op suffix, and whose op
     * equals that suffix. The passed-in object is returned when the entry key differs or no row
     * matches, which lets callers fold this method over every entry.
     */
    private JSONObject getJsonObject(String key, Map.Entry<String, Object> next,
            JSONObject modifyEntryEntityLine) {
        String topEntryKey = removeOpTypeOfEnd(key.split("\\.")[0]);
        if (next.getKey().equals(topEntryKey)) {
            // 单据体第一级
            for (JSONObject jo : (List<JSONObject>) next.getValue()) {
                String str = key.split("\\.")[1];
                String opType = "";
                if (str.endsWith("new")) {
                    opType = str.substring(str.length() - "new".length());
                    str = str.substring(0, str.length() - "new".length());
                }
                if (str.endsWith("delete")) {
                    opType = str.substring(str.length() - "delete".length());
                    str = str.substring(0, str.length() - "delete".length());
                }
                if (str.endsWith("modify")) {
                    opType = str.substring(str.length() - "modify".length());
                    str = str.substring(0, str.length() - "modify".length());
                }
                // 判断分录是否要进行显示过滤
                String joF = jo.get("op") == null ? "" : jo.get("op").toString();
                if (jo.get("title").toString().split("\\.")[1].equals(str)
                        && HRStringUtils.equals(joF, opType)) {
                    modifyEntryEntityLine = jo;
                }
            }
        }
        return modifyEntryEntityLine;
    }

    /**
     * Routes clicks on the level labels back to their level: bill rebuilds the top level,
     * entryentity the first level, entryentityline the second and subentryentity the third. Any
     * other source, including subentryentityline, gets only the base handler.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        switch (source.getKey()) {
            case BILL:
                setBillData();
                break;
            case ENTRYENTITY:
                updateEntryEntity();
                break;
            case SUBENTRYENTITY:
                updateSubEntryEntity();
                break;
            case ENTRYENTITYLINE:
                updateEntryEntityLine();
                break;
            default:
                break;
        }
    }

    /**
     * First level: lists the rows of the top-level entry named by the clicked key. The key must
     * exist as a top-level key in the cached content, because findAny().get() throws
     * NoSuchElementException otherwise. Each row becomes a drill-down line whose entry key is the
     * clicked key, a dot, the part of the row title after the first dot, and the row's raw op. For
     * example, items with title Items.row1 and op new gives items.row1new.
     */
    private void handleMainEntity(Map<String, Object> buttonName, String entryKey) {
        // 主表
        String modifyContent = getPageCache().get(MODIFY_CONTENT_CACHE_KEY);
        LinkedHashMap<String, Object> modifyContentMap = JSON.parseObject(modifyContent,
                new TypeReference<LinkedHashMap<String, Object>>() {
        });
        // The value is cast to a list of JSONObject, so the matched key must hold an array of row
        // objects.
        List<JSONObject> list = (List<JSONObject>) modifyContentMap.entrySet().stream()
                .filter(entry -> entryKey.equals(entry.getKey())).findAny().get().getValue();
        getView().updateControlMetadata(ENTRYENTITY, buttonName);
        getModel().deleteEntryData(TREEENTRYENTITY);
        getModel().batchCreateNewEntryRow(TREEENTRYENTITY, list.size());
        DynamicObjectCollection currentEntryEntity = getModel().getEntryEntity(TREEENTRYENTITY);
        for (int i = 0; i < list.size(); i++) {
            DynamicObject entryDy = currentEntryEntity.get(i);
            // Sets this row's label before it is written into the op column below.
            getOpName(list.get(i).get("op"));
            String opType =
                    list.get(i).get("op") == null ? "" : list.get(i).get("op").toString();
            entryDy.set(ENTRY_KEY,
                    entryKey + POINT + list.get(i).getString("title").split("\\.")[1] + opType);
            entryDy.set(FIELD_NAME, list.get(i).get("title"));
            entryDy.set("op", opName);
            entryDy.set(NEXT, SEP);
        }

    }

    /**
     * Returns to the first level from a deeper one, using only the first segment of the cached
     * key. It hides the labels and grids of levels two to four. It then rebuilds one drill-down
     * line per row of that entry, as handleMainEntity does, except that the top-level key is
     * matched against the suffix-stripped first segment.
     */
    private void updateEntryEntity() {
        String key = getPageCache().get(ENTRY_KEY);
        getView().setVisible(Boolean.FALSE, new String[]{L2, ENTRYENTITYLINE, L3, SUBENTRYENTITYLINE,
                L4, SUBENTRYENTITY});
        getModel().deleteEntryData(TREEENTRYENTITY);
        String modifyContent = getPageCache().get(MODIFY_CONTENT_CACHE_KEY);
        LinkedHashMap<String, Object> modifyContentMap = JSON.parseObject(modifyContent,
                new TypeReference<LinkedHashMap<String, Object>>() {
        });
        Iterator<Map.Entry<String, Object>> modifyContentIt = modifyContentMap.entrySet()
                .iterator();
        List<JSONObject> list = new ArrayList<>();
        while (modifyContentIt.hasNext()) {
            Map.Entry<String, Object> next = modifyContentIt.next();
            // If no top-level key matches, the list stays empty and the grid is left with no rows;
            // if several match, the last one wins.
            String topEntryKey = removeOpTypeOfEnd(key.split("\\.")[0]);
            if (next.getKey().equals(topEntryKey)) {
                list = (List<JSONObject>) next.getValue();
            }
        }
        getModel().batchCreateNewEntryRow(TREEENTRYENTITY, list.size());
        DynamicObjectCollection currentEntryEntity = getModel().getEntryEntity(TREEENTRYENTITY);
        for (int i = 0; i < list.size(); i++) {
            DynamicObject target = currentEntryEntity.get(i);
            getOpName(list.get(i).get("op"));
            String[] keyArr = key.split("\\.");
            // The cached key is cut to the entry's key, the level shown.
            getPageCache().put(ENTRY_KEY, keyArr[0]);
            String fo = list.get(i).get("op") == null ? ""
                    : list.get(i).get("op").toString();
            target.set(ENTRY_KEY,
                    keyArr[0] + POINT + list.get(i).get("title").toString().split("\\.")[1] + fo);
            target.set(FIELD_NAME, list.get(i).get("title"));
            target.set("op", opName);
            target.set(NEXT, SEP);
        }
        getView().updateView(TREEENTRYENTITY);
    }

    /**
     * Returns to the second level (one entry row's fields) from a deeper one. A two-segment cached
     * key means that level is already shown, so nothing happens. Otherwise it hides levels three
     * and four and rebuilds the rows as handleSubEntity does; getJsonObject reads only the first
     * two segments of the cached key.
     */
    private void updateEntryEntityLine() {
        String key = getPageCache().get(ENTRY_KEY);
        if (key.split("\\.").length == 2) {
            return;
        }
        getView().setVisible(Boolean.FALSE, new String[]{L3, SUBENTRYENTITYLINE, L4, SUBENTRYENTITY});
        String modifyContent = getPageCache().get(MODIFY_CONTENT_CACHE_KEY);
        LinkedHashMap<String, Object> modifyContentMap = JSON.parseObject(modifyContent,
            new TypeReference<LinkedHashMap<String, Object>>() {
        });
        JSONObject modifyEntryEntityLine = new JSONObject();
        for (Map.Entry<String, Object> entry : modifyContentMap.entrySet()) {
            modifyEntryEntityLine = getJsonObject(key, entry, modifyEntryEntityLine);
        }
        Iterator<Map.Entry<String, Object>> modifyEntryEntityLineSet = modifyEntryEntityLine
                .entrySet().iterator();
        getModel().deleteEntryData(TREEENTRYENTITY);
        // 分为含有子表和不含有子表的
        List<Map<String, Object>> modifyEntryEntityLineList = Lists
                .newArrayListWithExpectedSize(modifyEntryEntityLine.entrySet().size());
        List<Map<String, Object>> containsSubEntryEntityList = Lists
                .newArrayListWithExpectedSize(modifyEntryEntityLine.entrySet().size());
        while (modifyEntryEntityLineSet.hasNext()) {
            Map<String, Object> map = new LinkedHashMap<>();
            Map.Entry<String, Object> next = modifyEntryEntityLineSet.next();
            String k = next.getKey();
            Object value = next.getValue();
            if ("op".equals(k)) {
                getOpName(value);
                continue;
            }
            if (HRStringUtils.equals("title", k) || HRStringUtils.equals("pk", k)) {
                continue;
            }
            if (value instanceof List) {
                map.put(k, value);
                containsSubEntryEntityList.add(map);
                continue;
            }
            map.put(k, value);
            modifyEntryEntityLineList.add(map);
        }
        // Nested sub-entry rows go after the plain fields, matching handleSubEntity's order.
        modifyEntryEntityLineList.addAll(containsSubEntryEntityList);
        getModel().batchCreateNewEntryRow(TREEENTRYENTITY, modifyEntryEntityLineList.size());
        DynamicObjectCollection currentEntryEntity = getModel().getEntryEntity(TREEENTRYENTITY);
        String entityId = getPageCache().get("entityId");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
        for (int i = 0; i < modifyEntryEntityLineList.size(); i++) {
            DynamicObject target = currentEntryEntity.get(i);
            Map.Entry<String, Object> next = modifyEntryEntityLineList.get(i).entrySet().iterator()
                    .next();
            // setLineTarget may also rewrite the cached key while filling list-valued fields.
            setLineTarget(key, target, next, dataEntityType);
        }
        getView().updateView(TREEENTRYENTITY);
    }

    /**
     * Fills one second-level row. A list value is a nested sub-entry: its first row's op sets the
     * label, and the row becomes a drill-down line titled with the part of that first row's title
     * before the dot. A map value is a plain field with title and time-zone-adjusted old and new.
     * The op column is written last in both cases, so it shows whichever getOpName call ran most
     * recently.
     */
    private void setLineTarget(String key, DynamicObject target, Map.Entry<String, Object> next,
            MainEntityType dataEntityType) {
        if (next.getValue() instanceof List) {
            List<Map<String, Object>> valueTemp = (List<Map<String, Object>>) next.getValue();
            getOpName(valueTemp.get(0).get("op"));
            String[] keyArr = key.split("\\.");
            // Cuts the cached key back to its first two segments, the entry row shown.
            getPageCache().put(ENTRY_KEY, keyArr[0] + POINT + keyArr[1]);
            String fo = valueTemp.get(0).get("op") == null ? ""
                    : valueTemp.get(0).get("op").toString();
            // The drill-down key is built from the cached key's first two segments and the field
            // key, plus the first nested row's raw op.
            target.set(ENTRY_KEY, keyArr[0] + POINT + keyArr[1] + POINT + next.getKey() + fo);
            target.set(FIELD_NAME, valueTemp.get(0).get("title").toString().split("\\.")[0]);
            target.set(NEXT, SEP);

        } else {
            Map<String, Object> v = (Map<String, Object>) next.getValue();
            target.set(FIELD_NAME, v.get("title"));
            if (v.get("old") != null) {
                Object value = v.get("old");
                value = handleTimeZone(next.getKey(), value, dataEntityType);
                target.set(OLD_VALUE, value);
            }
            if (v.get("new") != null) {
                Object value = v.get("new");
                value = handleTimeZone(next.getKey(), value, dataEntityType);
                target.set(NEW_VALUE, value);
            }
        }
        target.set("op", opName);
    }

    /**
     * Returns to the third level. It hides level four, cuts the cached key to its first three
     * segments, then rebuilds one drill-down line per row of the sub-entry they address, through
     * getSubEntryEntity and setTarget.
     */
    @SuppressWarnings({"unchecked"})
    private void updateSubEntryEntity() {
        getView().setVisible(Boolean.FALSE, new String[]{L4, SUBENTRYENTITYLINE});
        getModel().deleteEntryData(TREEENTRYENTITY);
        String key = getPageCache().get(ENTRY_KEY);
        getPageCache().put(ENTRY_KEY,
                key.split("\\.")[0] + POINT + key.split("\\.")[1] + POINT + key.split("\\.")[2]);
        String modifyContent = getPageCache().get(MODIFY_CONTENT_CACHE_KEY);
        LinkedHashMap<String, Object> modifyContentMap = JSON.parseObject(modifyContent,
                new TypeReference<LinkedHashMap<String, Object>>() {
        });
        Iterator<Map.Entry<String, Object>> modifyContentIt = modifyContentMap.entrySet()
                .iterator();
        List subEntryEntity = Lists.newArrayListWithExpectedSize(modifyContentMap.entrySet().size());
        while (modifyContentIt.hasNext()) {
            // Each call consumes one top-level entry, so the loop visits every key once and keeps
            // the last match.
            subEntryEntity = getSubEntryEntity(key, modifyContentIt, subEntryEntity);
        }
        getModel().batchCreateNewEntryRow(TREEENTRYENTITY, subEntryEntity.size());
        DynamicObjectCollection currentEntryEntity = getModel().getEntryEntity(TREEENTRYENTITY);
        for (int i = 0; i < subEntryEntity.size(); i++) {
            DynamicObject target = currentEntryEntity.get(i);
            Iterator<Map.Entry<String, Object>> it = ((JSONObject) subEntryEntity.get(i)).entrySet()
                    .iterator();
            while (it.hasNext()) {
                setTarget(key, subEntryEntity, i, target, it);
            }
        }
        getView().updateView(TREEENTRYENTITY);
    }

    /**
     * Works like setThreeTarget, but rebuilds the base path from the first three segments of the
     * cached key. A four-segment key such as items.row1.lines.line2new, with title Lines.line3 and
     * no op, yields items.row1.lines.line3.
     */
    private void setTarget(String key, List subEntryEntity, int i, DynamicObject target,
            Iterator<Map.Entry<String, Object>> it) {
        Map.Entry<String, Object> next = it.next();
        String k = next.getKey();
        Object v = next.getValue();
        if ("title".equals(k)) {
            opName = (String) ((JSONObject) subEntryEntity.get(i)).get("op");
            getOpName(opName);
            String fo = ((JSONObject) subEntryEntity.get(i)).get("op") == null ? ""
                    : ((JSONObject) subEntryEntity.get(i)).get("op").toString();
            target.set(ENTRY_KEY,
                    key.split("\\.")[0] + POINT + key.split("\\.")[1] + POINT + key.split("\\.")[2] + POINT
                            + v.toString().split("\\.")[1] + fo);
            target.set(FIELD_NAME, v);
            target.set("op", opName);
            target.set(NEXT, SEP);
        }
    }

    /**
     * Builds the top level and resets navigation; removing the cached entry key tells
     * propertyChanged it is at the top. It reads a single log record by the pkId show parameter
     * from hbp_timelinelog, or from the entity given by the entityNumber parameter. It caches the
     * record's entity number, its modify content and the current user's time zone. It creates one
     * grid row per top-level key other than title, pk and op.
     */
    @SuppressWarnings({"unchecked"})
    private void setBillData() {
        getPageCache().remove(ENTRY_KEY);
        Object pkId = getView().getFormShowParameter().getCustomParam(PKID);
        // Default log entity when the caller passes no entityNumber parameter.
        String entityNumber = "hbp_timelinelog";
        if (getView().getFormShowParameter().getCustomParam("entityNumber") != null) {
            entityNumber = (String) getView().getFormShowParameter().getCustomParam("entityNumber");
        }
        DynamicObjectCollection collection = LogHandlerUtil.queryLog(entityNumber,
                "modifycontent,entitynumber,opname", new QFilter[]{new QFilter("id", "=", pkId)}, 1, 0);
        // The record must exist; get(0) on an empty collection throws.
        DynamicObject logObject = collection.get(0);
        String modifyContent = logObject.getString(MODIFYCONTENT);
        String entitynumber = logObject.getString("entitynumber");
        String opCode = logObject.getString("opname");
        // Every top-level row shows this log-level label, because setBillDataDetail receives it as
        // a parameter and never calls getOpName.
        getOpName(opCode);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entitynumber);
        // Later handlers look the entity metadata up again from this cached number to decide date
        // formatting.
        getPageCache().put("entityId", entitynumber);
        Map<String, Object> name = new HashMap<>();
        name.put(TEXT, dataEntityType.getDisplayName());
        getView().updateControlMetadata(BILL, name);
        // All deeper level labels and grids are hidden, leaving only the bill label.
        getView().setVisible(Boolean.FALSE,
                new String[]{L1, L2, L3, L4, ENTRYENTITY, SUBENTRYENTITY, ENTRYENTITYLINE, SUBENTRYENTITYLINE});
        getPageCache().put(MODIFY_CONTENT_CACHE_KEY, modifyContent);
        LinkedHashMap<String, Object> modifyContentMap = JSON.parseObject(modifyContent,
                new TypeReference<LinkedHashMap<String, Object>>() {
        });
        // 排除title pk op，然后组成分录
        HashSet<String> set = Sets.newHashSet("title", "pk", "op");
        // Each remaining key becomes a single-entry map, so setBillDataDetail can handle plain
        // fields and nested entries alike. The LinkedHashMap keeps the JSON key order.
        List<Map<String, Object>> fieldList = modifyContentMap.entrySet().stream()
                .filter(entry -> !set.contains(entry.getKey()))
                .map(entry -> Collections.singletonMap(entry.getKey(), entry.getValue()))
                .collect(Collectors.toList());
        getModel().deleteEntryData(TREEENTRYENTITY);
        getModel().batchCreateNewEntryRow(TREEENTRYENTITY, fieldList.size());
        IInteService service = ServiceFactory.getService(IInteService.class);
        DynamicObject dyo = service.getUserTimezone(RequestContext.get().getCurrUserId());
        String userTimeZone = dyo.getString("number");
        // Cached before any row is filled, because handleTimeZone reads it for datetime fields
        // with transfer type 1.
        getPageCache().put("userTimeZone", userTimeZone);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(TREEENTRYENTITY);
        for (int i = 0; i < fieldList.size(); i++) {
            setBillDataDetail(fieldList.get(i), entryEntity.get(i), dataEntityType, opName);
        }
        getView().updateView(TREEENTRYENTITY);
    }

    /**
     * Maps a raw op to its localized label and stores it in opName instead of returning it. new
     * gives the added label and delete the deleted label. Anything else gives the modified label,
     * including modify and null, which String.valueOf turns into the text null.
     */
    private void getOpName(Object opCode) {
        if ("new".equals(String.valueOf(opCode))) {
            opName = ResManager.loadKDString("● 新增", LOGDETAILPLUGIN_1, HRMP_HBP_FORMPLUGIN,
                    new Object[0]);
        } else if ("delete".equals(String.valueOf(opCode))) {
            opName = ResManager.loadKDString("● 删除", LOGDETAILPLUGIN_2, HRMP_HBP_FORMPLUGIN,
                    new Object[0]);
        } else {
            opName = ResManager.loadKDString("● 修改", LOGDETAILPLUGIN_0, HRMP_HBP_FORMPLUGIN,
                    new Object[0]);
        }
    }

    /**
     * Fills one top-level row. A map value is a plain field: its title, old and new are written,
     * with dates reformatted. Any other value is cast to a list of entry rows and becomes a
     * drill-down line named by the part of its first row's title before the first dot. The entry
     * key is the bare field key in both cases, which entryRowClick later checks against the entity
     * metadata.
     */
    @SuppressWarnings("unchecked")
    private void setBillDataDetail(Map<String, Object> field, DynamicObject entryDy,
            MainEntityType entityType, String opName) {
        Map.Entry<String, Object> next = field.entrySet().iterator().next();
        String fieldKey = next.getKey();
        Object fieldValue = next.getValue();
        entryDy.set("op", opName);
        if (fieldValue instanceof Map) {
            Map<String, Object> valueTemp = (Map<String, Object>) fieldValue;
            entryDy.set(ENTRY_KEY, fieldKey);
            entryDy.set(FIELD_NAME, valueTemp.get("title"));

            if (valueTemp.get("old") != null) {

                entryDy.set(OLD_VALUE,
                        handleTimeZone(fieldKey, valueTemp.get("old"), entityType));
            }
            if (valueTemp.get("new") != null) {
                entryDy.set(NEW_VALUE,
                        handleTimeZone(fieldKey, valueTemp.get("new"), entityType));
            }
        } else {
            List<Map<String, Object>> value = (List<Map<String, Object>>) fieldValue;
            entryDy.set(ENTRY_KEY, fieldKey);
            entryDy.set(FIELD_NAME, value.get(0).get("title").toString().split("\\.")[0]);
            entryDy.set(NEXT, SEP);
        }
    }

    /**
     * Formats a stored date string for display according to the field's type in the entity
     * metadata. Null or empty values are returned as given, and so are fields that are neither
     * DateProp nor DateTimeProp, including keys missing from getAllFields. DateProp uses the
     * user's date format. A DateTimeProp with time-zone transfer type 1 uses the user's datetime
     * format in the cached user time zone; other DateTimeProps use the plain user datetime format.
     * Parse failures are logged and the original value is returned.
     */
    private Object handleTimeZone(String field, Object value, MainEntityType entityType) {
        if (value == null || HRStringUtils.isEmpty(value.toString())) {
            return value;
        }
        String userTimeZone = getPageCache().get("userTimeZone");
        // A key missing from getAllFields gives null, which fails both instanceof checks below, so
        // its value is returned unchanged.
        IDataEntityProperty property = (IDataEntityProperty) entityType.getAllFields().get(field);
        if (property instanceof DateProp) {
            try {
                Date date = HRDateTimeUtils.parseDate(value.toString());
                return ReportTimeZoneUtil.getUserDateFormat().format(date);
            } catch (ParseException ex) {
                LOGGER.error("TimeLineLogDetailPlugin handleTimeZone error: ", ex);
                return value;
            }
        }
        if (!(property instanceof DateTimeProp)) {
            return value;
        }
        if (((DateTimeProp) property).getTimeZoneTransType() == 1) {
            try {
                Date date = HRDateTimeUtils.parseDate(value.toString());
                return ReportTimeZoneUtil.getUserDateTimeFormat(TimeZone.getTimeZone(userTimeZone))
                        .format(date);
            } catch (Exception exception) {
                LOGGER.error("TimeLineLogDetailPlugin handleTimeZone error: ", exception);
                return value;
            }
        }
        try {
            Date date = HRDateTimeUtils.parseDate(value.toString());
            return ReportTimeZoneUtil.getUserDateTimeFormat().format(date);
        } catch (ParseException ex) {
            LOGGER.error("TimeLineLogDetailPlugin handleTimeZone error: ", ex);
            return value;
        }
    }

    /**
     * Rebuilds the fourth level from the cached four-segment key when the toggle is turned off. It
     * mirrors handleFourEntity, old and new values passing through handleTimeZone. It shows l4 and
     * subentryentityline again.
     */
    private void updateSubEntryEntityLine() {
        String key = getPageCache().get(ENTRY_KEY);
        String modifyContent = getPageCache().get(MODIFY_CONTENT_CACHE_KEY);
        getModel().deleteEntryData(TREEENTRYENTITY);
        getView().setVisible(Boolean.TRUE, new String[]{L4, SUBENTRYENTITYLINE});
        LinkedHashMap<String, Object> modifyContentMap = JSON.parseObject(modifyContent,
                new TypeReference<LinkedHashMap<String, Object>>() {
        });
        Iterator<Map.Entry<String, Object>> modifyContentEntrySet = modifyContentMap.entrySet()
                .iterator();
        JSONObject subEntryEntityLine = getJsonObject(key, modifyContentEntrySet);
        Iterator<Map.Entry<String, Object>> modifySubEntryEntityLineIt = subEntryEntityLine
                .entrySet().iterator();
        List<Map<String, Object>> list = Lists
                .newArrayListWithExpectedSize(subEntryEntityLine.entrySet().size());
        while (modifySubEntryEntityLineIt.hasNext()) {
            Map<String, Object> map = new LinkedHashMap<>();
            Map.Entry<String, Object> next = modifySubEntryEntityLineIt.next();
            String k = next.getKey();
            Object value = next.getValue();
            if ("op".equals(k)) {
                getOpName(value);
                continue;
            }
            if (HRStringUtils.equals("title", k) || HRStringUtils.equals("pk", k)) {
                continue;
            }
            map.put(k, value);
            list.add(map);
        }
        getModel().batchCreateNewEntryRow(TREEENTRYENTITY, list.size());
        DynamicObjectCollection currentEntryEntity = getModel().getEntryEntity(TREEENTRYENTITY);
        for (int i = 0; i < list.size(); i++) {
            DynamicObject target = currentEntryEntity.get(i);
            JSONObject j = (JSONObject) list.get(i).entrySet().iterator().next().getValue();
            target.set(FIELD_NAME, j.get("title"));
            target.set("op", opName);
            String nextKey = list.get(i).keySet().iterator().next();
            MainEntityType dataEntityType =
                    EntityMetadataCache.getDataEntityType(getPageCache().get("entityId"));
            if (j.get("old") != null) {

                target.set(OLD_VALUE, handleTimeZone(nextKey, j.get("old"), dataEntityType));
            }
            if (j.get("new") != null) {
                target.set(NEW_VALUE, handleTimeZone(nextKey, j.get("new"), dataEntityType));
            }
        }
    }

    /**
     * Treats every property change as a boolean toggle: the first changed value is cast to
     * Boolean. When it is true, change() keeps only changed or drill-down rows of the current
     * grid. When it is false, the current level is rebuilt from the cached key. No key means the
     * top level and a one-segment key is left as it is. Two segments rebuild an entry row's
     * fields, four segments a sub-entry row's fields, and three segments only refresh the grid.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ((Boolean) e.getChangeSet()[0].getNewValue()) {
            change();
        } else {
            String key = getPageCache().get(ENTRY_KEY);
            if (key == null) {
                setBillData();
            } else {
                if (!key.contains(POINT)) {
                    return;
                }
                if (key.split("\\.").length == 2) {
                    updateSubEntry(key);
                } else if (key.split("\\.").length == 4) {
                    updateSubEntryEntityLine();
                }
            }
            getView().updateView(TREEENTRYENTITY);
        }
    }

    /**
     * Rebuilds the second level for a two-segment key in the same way as handleSubEntity, with
     * nested lists moved to the end, and leaves label visibility untouched.
     */
    @SuppressWarnings({"unchecked"})
    private void updateSubEntry(String key) {
        String modifyContent = getPageCache().get(MODIFY_CONTENT_CACHE_KEY);
        LinkedHashMap<String, Object> modifyContentMap = JSON.parseObject(modifyContent,
                new TypeReference<LinkedHashMap<String, Object>>() {
        });
        JSONObject modifyEntryEntityLine = new JSONObject();
        for (Map.Entry<String, Object> entry : modifyContentMap.entrySet()) {
            modifyEntryEntityLine = getJsonObject(key, entry, modifyEntryEntityLine);
        }
        Iterator<Map.Entry<String, Object>> modifyEntryEntityLineSet = modifyEntryEntityLine
                .entrySet().iterator();
        // The grid is cleared only after the cached JSON is searched, so the current rows stay in
        // place until the new list is ready.
        getModel().deleteEntryData(TREEENTRYENTITY);
        List<Map<String, Object>> list = Lists
                .newArrayListWithExpectedSize(modifyEntryEntityLine.entrySet().size());
        while (modifyEntryEntityLineSet.hasNext()) {
            Map<String, Object> map = new LinkedHashMap<>();
            Map.Entry<String, Object> next = modifyEntryEntityLineSet.next();
            String k = next.getKey();
            Object value = next.getValue();
            if ("op".equals(k)) {
                getOpName(value);
                continue;
            }
            if (HRStringUtils.equals("title", k) || HRStringUtils.equals("pk", k)) {
                continue;
            }
            map.put(k, value);
            list.add(map);
        }
        list.sort((a, b) -> Boolean.compare(a.values().iterator().next() instanceof List,
                b.values().iterator().next() instanceof List));
        getModel().batchCreateNewEntryRow(TREEENTRYENTITY, list.size());
        DynamicObjectCollection currentEntryEntity = getModel().getEntryEntity(TREEENTRYENTITY);
        String entityId = getPageCache().get("entityId");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
        for (int i = 0; i < list.size(); i++) {
            setSubEntryTarget(key, list, currentEntryEntity, i, dataEntityType);
        }
    }

    /**
     * Fills one second-level row. A list value becomes a drill-down line whose entry key is the
     * current key, a dot and the field key; for example, items.row1new with field lines gives
     * items.row1new.lines. That line is titled with the part of its first nested row's title
     * before the dot. A map value becomes a plain field row with date-adjusted old and new. The op
     * label comes from the nested list's first row, or, for plain fields, from the row-level op
     * read earlier.
     */
    @SuppressWarnings({"unchecked"})
    private void setSubEntryTarget(String key, List<Map<String, Object>> list,
            DynamicObjectCollection currentEntryEntity, int i, MainEntityType dataEntityType) {
        DynamicObject target = currentEntryEntity.get(i);
        Map.Entry<String, Object> next = list.get(i).entrySet().iterator().next();
        if (next.getValue() instanceof List) {
            List<Map<String, Object>> v = (List<Map<String, Object>>) next.getValue();
            getOpName(v.get(0).get("op"));
            target.set(ENTRY_KEY, key + POINT + next.getKey());
            target.set(FIELD_NAME, v.get(0).get("title").toString().split("\\.")[0]);
            target.set(NEXT, SEP);
        } else {
            Map<String, Object> v = (Map<String, Object>) next.getValue();
            target.set(FIELD_NAME, v.get("title"));
            if (v.get("old") != null) {
                Object value = v.get("old");
                value = handleTimeZone(next.getKey(), value, dataEntityType);
                target.set(OLD_VALUE, value);
            }
            if (v.get("new") != null) {
                Object value = v.get("new");
                value = handleTimeZone(next.getKey(), value, dataEntityType);
                target.set(NEW_VALUE, value);
            }
        }
        target.set("op", opName);
    }

    /**
     * Keeps only the rows worth showing. Drill-down rows marked with SEP are always kept; other
     * rows only when old and new differ. The kept rows are copied into freshly created rows, one
     * field at a time: entry key, field name, old, new, next and op.
     */
    private void change() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(TREEENTRYENTITY);
        DynamicObjectCollection a = new DynamicObjectCollection();
        for (int i = 0; i < entryEntity.size(); i++) {
            Object before = entryEntity.get(i).get(OLD_VALUE);
            Object after = entryEntity.get(i).get(NEW_VALUE);
            Object next = entryEntity.get(i).getString(NEXT);

            if (SEP.equals(next)) {
                a.add(entryEntity.get(i));
                continue;
            }
            // The comparison uses equals on the stored values, so old 5 and new 5 drops the row,
            // while old 5 and new 6 keeps it.
            if (!before.equals(after)) {
                a.add(entryEntity.get(i));
            }

        }
        // The kept rows are still referenced by the collection a, so deleting the grid data first
        // does not lose the values copied below.
        getModel().deleteEntryData(TREEENTRYENTITY);
        getModel().batchCreateNewEntryRow(TREEENTRYENTITY, a.size());
        DynamicObjectCollection currentEntryEntity = getModel().getEntryEntity(TREEENTRYENTITY);
        for (int i = 0; i < a.size(); i++) {
            DynamicObject target = currentEntryEntity.get(i);
            target.set(ENTRY_KEY, a.get(i).get(ENTRY_KEY));
            target.set(FIELD_NAME, a.get(i).get(FIELD_NAME));
            target.set(OLD_VALUE, a.get(i).get(OLD_VALUE));
            target.set(NEW_VALUE, a.get(i).get(NEW_VALUE));
            target.set(NEXT, a.get(i).get(NEXT));
            target.set("op", a.get(i).get("op"));
        }
        getView().updateView(TREEENTRYENTITY);
    }

    /**
     * Colors the op cell of each bound row by comparing its text with the localized labels: green
     * for added, red for deleted, blue for everything else. Because matching is on label text, a
     * row's op must come from getOpName for the color to match. The next column is shown only when
     * at least one bound row carries the SEP marker.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        TreeEntryGrid treeEntryGrid = getControl(TREEENTRYENTITY);
        List<RowDataEntity> row = e.getRows();
        List<CellStyle> cellStyleList = Lists.newArrayListWithExpectedSize(row.size());
        boolean isExistNext = Boolean.FALSE;
        // One marked row is enough, so the scan stops at the first SEP it finds.
        for (int i = 0; i < row.size(); i++) {
            if (SEP.equals(row.get(i).getDataEntity().get(NEXT))) {
                isExistNext = Boolean.TRUE;
                break;
            }
        }
        for (int i = 0; i < row.size(); i++) {
            if (ResManager.loadKDString("● 新增", LOGDETAILPLUGIN_1, HRMP_HBP_FORMPLUGIN, new Object[0])
                    .equals(row.get(i).getDataEntity().get("op"))) {
                CellStyle cellStyle = new CellStyle();
                cellStyle.setRow(i);
                cellStyle.setForeColor(GREEN_COLOR);
                cellStyle.setFieldKey("op");
                cellStyle.setStyles();
                cellStyleList.add(cellStyle);
            } else if (ResManager
                    .loadKDString("● 删除", LOGDETAILPLUGIN_2, HRMP_HBP_FORMPLUGIN, new Object[0])
                    .equals(row.get(i).getDataEntity().get("op"))) {
                CellStyle cellStyle = new CellStyle();
                cellStyle.setRow(i);
                cellStyle.setForeColor(RED_COLOR);
                cellStyle.setFieldKey("op");
                cellStyle.setStyles();
                cellStyleList.add(cellStyle);
            } else {
                CellStyle cellStyle = new CellStyle();
                cellStyle.setRow(i);
                cellStyle.setForeColor(BLUE_COLOR);
                cellStyle.setFieldKey("op");
                cellStyle.setStyles();
                cellStyleList.add(cellStyle);
            }
        }
        treeEntryGrid.setCellStyle(cellStyleList);
        if (!isExistNext) {
            getView().setVisible(Boolean.FALSE, new String[]{NEXT});
        } else {
            getView().setVisible(Boolean.TRUE, new String[]{NEXT});
        }

    }

    /**
     * Registers this plugin for row clicks and data binding on the tree grid, and for clicks on
     * the five level labels. Without these registrations, entryRowClick, click and
     * entryGridBindData would never run.
     */
    @Override
    public void initialize() {
        TreeEntryGrid treeentryentity = getControl(TREEENTRYENTITY);
        treeentryentity.addRowClickListener(this);
        addClickListeners(BILL, ENTRYENTITY, ENTRYENTITYLINE, SUBENTRYENTITY, SUBENTRYENTITYLINE);
        TreeEntryGrid treeEntryGrid = getControl(TREEENTRYENTITY);
        treeEntryGrid.addDataBindListener(this);

    }

}
