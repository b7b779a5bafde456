/*
 * Finds or creates the current ISV's extension app for a given source app. getOrCreateExtIsvAppId
 * first calls getIsvExtAppInfo. For a non-Kingdee ISV, that method searches bos_devportal_bizapp
 * for this ISV's apps whose inheritpath starts with the source app id. If nothing usable is found,
 * createNewExtAppMeta builds a new bos_devportal_bizapp object. It copies the source app's fields,
 * then overrides number, type, parentid, inheritpath, masterid and industry, and
 * AppMetaServiceHelper saves the result. The class keeps no state of its own; everything lives in
 * the loaded and newly built DynamicObjects.
 */
package kd.hr.hbp.formplugin.web.cusdesigner;

import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDBizException;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

public class ExtAppHelper {

    private static final Log LOG = LogFactory.getLog(ExtAppHelper.class);

    /**
     * Only static helpers are offered, so no instance is ever created.
     */
    private ExtAppHelper() {
    }

    /**
     * 创建或获取二开扩展应用
     * @param appNumber 原应用编码
     * @return 已有或新建扩展应用的appId
     */
    public static String getOrCreateExtIsvAppId(String appNumber) {
        // When an extension app already exists, its id is returned and nothing is saved.
        AppInfo extAppInfo = getIsvExtAppInfo(appNumber);
        if (Objects.nonNull(extAppInfo)) {
            return extAppInfo.getAppId();
        }

        DynamicObject newExtAppMeta = createNewExtAppMeta(appNumber);
        Map<String, Object> resultMap = AppMetaServiceHelper.save(newExtAppMeta);
        // An empty result map counts as success. An exception carrying "message" is thrown only
        // when the map is non-empty and "success" parses as false.
        if (resultMap.size() > 0 && !Boolean.parseBoolean(resultMap.get("success").toString())) {
            throw new KDBizException(resultMap.get("message").toString());
        }

        // The save has given the new extension app its id.
        return newExtAppMeta.getString("id");
    }

    /**
     * 通过应用编码获取扩展应用信息
     * @param appNumber appNumber
     * @return 应用信息，原厂应用尚无扩展应用时返回null
     */
    private static AppInfo getIsvExtAppInfo(String appNumber) {
        String appId = BizAppServiceHelp.getAppIdByAppNumber(appNumber);

        // 如果是ISV 先查询 是否开发此业务模型
        if (!ISVServiceHelper.isKingdeeISV()) {
            // The query selects this ISV's apps whose inheritpath begins with the source app id
            // (see buildIsvQFilter).
            Map<Object, DynamicObject> isvDynObjMap = BusinessDataServiceHelper
                    .loadFromCache("bos_devportal_bizapp", "number,inheritpath", buildIsvQFilter(appId));
            // With no match, null is returned only for a source app whose isv is "kingdee". For
            // any other isv, and whenever the current ISV is the Kingdee ISV, the source app's own
            // info is returned at the end.
            if (isvDynObjMap == null || isvDynObjMap.isEmpty()) {
                AppInfo appInfo = EntityMetadataCache.getAppInfo(appId);
                if ("kingdee".equalsIgnoreCase(appInfo.getIsv())) {
                    return null;
                }
            } else {
                // 按继承路径排序取第一个
                String number = isvDynObjMap.values().stream()
                        .sorted(Comparator.comparing(it -> it.getString(CustomDesignerConstants.FIELD_INHERITPATH))).findFirst().map(it -> it.getString("number")).orElse("");
                // String ordering puts a prefix first, so between paths "A" and "A,B" the app with
                // "A" is picked. Its number is then turned back into an app id.
                appId = BizAppServiceHelp.getAppIdByAppNumber(number);
            }
        }

        return EntityMetadataCache.getAppInfo(appId);
    }

    /**
     * The like pattern appId + "%" matches inheritpath values beginning with the app id. The
     * second filter restricts the match to the current ISV's id.
     */
    private static QFilter[] buildIsvQFilter(String appId) {
        return new QFilter[] {
                new QFilter(CustomDesignerConstants.FIELD_INHERITPATH, "like", appId + "%"),
                new QFilter(CustomDesignerConstants.FIELD_ISV, "=", ISVServiceHelper.getISVInfo().getId()) };
    }

    private static DynamicObject createNewExtAppMeta(String appNumber) {
        // The source app is resolved by number, but its bizapp record is then loaded by that app's
        // id.
        AppInfo sourceAppInfo = EntityMetadataCache.getAppInfo(appNumber);
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(sourceAppInfo.getId(),
                "bos_devportal_bizapp");
        DynamicObject extAppObj = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        // If no bizapp record exists for the source id, the new object comes back with no fields
        // set.
        if (obj != null) {
            copyAppProperties(obj, extAppObj);
            setInheritPath(obj, extAppObj, sourceAppInfo);
            String number = AppReader.getAppNumberById(sourceAppInfo.getId());
            // For ISV "abc" and source number "HR", this gives "abc_hr_ext". A number already
            // starting with "abc_" is not prefixed twice. The cloud-aware AppUtils step follows,
            // and the result is lowercased.
            number = autoExtendedNumber(number, "_ext");
            number = AppUtils.autoAppNumber(sourceAppInfo.getCloudId(), number, "_ext");
            extAppObj.set("number", number.toLowerCase());
            extAppObj.set("type", "2");
            extAppObj.set("parentid", sourceAppInfo.getId());
            String masterId = sourceAppInfo.getId();
            // An existing masterid is reused, so an extension of an extension still points at the
            // same master. Otherwise the source app's id becomes the master.
            if (StringUtils.isNotBlank(obj.getString(CustomDesignerConstants.FIELD_MASTERID))) {
                masterId = obj.getString(CustomDesignerConstants.FIELD_MASTERID);
            }
            extAppObj.set(CustomDesignerConstants.FIELD_MASTERID, masterId);
            setIndustryId(sourceAppInfo, extAppObj);
        }
        return extAppObj;
    }

    private static void copyAppProperties(DynamicObject source, DynamicObject target) {
        DataEntityPropertyCollection props = source.getDataEntityType().getProperties();
        for (IDataEntityProperty prop : props) {
            String propName = prop.getName();

            // The id is skipped so the new record does not take the source's key. The isv field
            // and locale-specific properties are also not copied from the source.
            if (CustomDesignerConstants.FIELD_ISV.equals(propName) || "id".equals(propName) || prop instanceof DynamicLocaleProperty) {
                continue;
            }

            if (prop instanceof MuliLangTextProp) {
                // Multilingual text is stored on the target as the single value returned by
                // getLocaleValue.
                OrmLocaleValue localValue = (OrmLocaleValue) prop.getValue(source);
                target.set(propName, localValue.getLocaleValue());
                continue;
            }

            target.set(propName, prop.getValue(source));
        }
    }

    private static void setInheritPath(DynamicObject sourceObj, DynamicObject extAppObj, AppInfo sourceAppInfo) {
        // A leading comma is dropped and the source id appended. Path ",X" with source id Y
        // becomes "X,Y", and a blank path becomes just "Y".
        String parentInheritPath = sourceObj.getString(CustomDesignerConstants.FIELD_INHERITPATH);
        String inheritPath = "";
        if (StringUtils.isNotBlank(parentInheritPath)) {
            if (parentInheritPath.startsWith(",")) {
                parentInheritPath = parentInheritPath.substring(1);
            }
            inheritPath = parentInheritPath + "," + sourceAppInfo.getId();
        } else {
            inheritPath = sourceAppInfo.getId();
        }
        extAppObj.set(CustomDesignerConstants.FIELD_INHERITPATH, inheritPath);
    }

    private static void setIndustryId(AppInfo sourceAppInfo, DynamicObject extAppObj) {
        // The industry id is copied only when the source app has a cloud id and that cloud record
        // loads; otherwise the field stays unset.
        if (StringUtils.isNotBlank(sourceAppInfo.getCloudId())) {
            DynamicObject cloudIndustry = BusinessDataServiceHelper.loadSingleFromCache(sourceAppInfo.getCloudId(),
                    "bos_devportal_bizcloud", "industry");
            if (cloudIndustry != null) {
                String cloudIndustryId = cloudIndustry.get(CustomDesignerConstants.FIELD_INDUSTRY_ID).toString();
                extAppObj.set(CustomDesignerConstants.FIELD_INDUSTRY_ID, cloudIndustryId);
            }
        }
    }

    private static String autoExtendedNumber(String source, String ext) {
        String isv = ISVService.getISVInfo().getId();
        // The ISV prefix is added only for a non-blank ISV other than "kingdee". The "_ext" suffix
        // is always appended.
        source = source.toLowerCase(Locale.ENGLISH);
        if (!"kingdee".equalsIgnoreCase(isv) && StringUtils.isNotBlank(isv)
                && !source.startsWith(isv.toLowerCase() + "_")) {
            source = isv.toLowerCase() + "_" + source;
        }
        return source + ext;
    }
}
