/*
 * Adds a version condition to the query behind a base-data selection list for history-model fields
 * and filter columns. buildBaseDataCoreFilter looks at the control that raised the event and works
 * out the target entity and a selection mode. It may then rewrite the existing filter lists in
 * place through changeBdQFilter. It collects at most one version QFilter and appends it to the
 * event. Plain base-data edits and filter columns get "iscurrentversion = true". History-model
 * edits get an effective-version filter chosen from their fuzzy config type.
 */
package kd.hr.hbp.formplugin.web.history.form;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.base.AbstractBasedataController;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.ext.hr.metadata.edit.HisModelBasedataEdit;
import kd.bos.ext.hr.metadata.edit.MulHisModelBasedataEdit;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeBaseDataFilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.history.HisModelCommonService;
import kd.hr.hbp.common.constants.history.EnumHisFuzzyConfigType;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.history.list.processor.HisModelListProcessor;
import kd.sdk.annotation.SdkInternal;

/**
 * 基础资料F7进行【版本过滤】
 *
 */
@SdkInternal
public final class HisBaseDataF7FastFilter extends AbstractBasedataController implements HisModelConstants {


    private static final long serialVersionUID = -458562815556354429L;

    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
        // The base controller builds its filters first, and the version condition is then added on
        // top of them.
        super.buildBaseDataCoreFilter(event);
        // parameterQFilters belongs to the list show parameter and qfilters belongs to the event.
        // Both lists are passed to changeBdQFilter and may be rewritten there.
        List<QFilter> parameterQFilters = event.getListShowParameter().getListFilterParameter().getQFilters();
        List<QFilter> qfilters = event.getQfilters();
        ListShowParameter listShowPara = event.getListShowParameter();
        Object control = event.getSource();
        // Holds only the filters this method adds. If the source matches none of the branches, the
        // list stays empty and nothing extra is added.
        List<QFilter> qFilters = Lists.newArrayListWithCapacity(16);
        // The two history edit types are tested before the generic BasedataEdit branch. A history
        // edit that is also a BasedataEdit therefore takes its history path.
        if (control instanceof HisModelBasedataEdit) {
            HisModelBasedataEdit hisBasedataEdit = (HisModelBasedataEdit) control;
            String selData = hisBasedataEdit.getSelData();
            String entityNum = getBillFormId(((HisModelBasedataEdit) control).getProperty());
            // Both lists are rewritten only when selData is "bdversion". Any other value leaves
            // them untouched.
            changeBdQFilter(selData, entityNum, parameterQFilters);
            changeBdQFilter(selData, entityNum, qfilters);
            String hisFuzzyConfigType = hisBasedataEdit.getHisFuzzyConfig();
            if (HRStringUtils.isEmpty(hisFuzzyConfigType)) {
                // 若未获取到设置的F7版本过滤规则则取默认的"当前维护版本"
                hisFuzzyConfigType = EnumHisFuzzyConfigType.CURRENT_VERSION.getType();
            }
            // With an empty config the type becomes CURRENT_VERSION. Unless selData is "bd",
            // getVersionQFilter then picks the effecting-version filter.
            qFilters.add(getVersionQFilter(hisFuzzyConfigType, selData, entityNum, listShowPara, parameterQFilters));
        } else if (control instanceof MulHisModelBasedataEdit) {
            MulHisModelBasedataEdit mulHisBasedataEdit = (MulHisModelBasedataEdit) control;
            String selData = mulHisBasedataEdit.getSelData();
            String entityNum = getBillFormId(((MulHisModelBasedataEdit) control).getProperty());
            changeBdQFilter(selData, entityNum, parameterQFilters);
            changeBdQFilter(selData, entityNum, qfilters);
            // No fuzzy config is passed here, so for any selData other than "bd" the
            // effect-version filter is always chosen.
            qFilters.add(getVersionQFilter(selData, entityNum, listShowPara, parameterQFilters));
        } else if (control instanceof BasedataEdit) {
            String entityNum = getBillFormId(((BasedataEdit) control).getProperty());
            // Passing "bd" as the mode makes getVersionQFilter return iscurrentversion = true.
            qFilters.add(getVersionQFilter("bd", entityNum, listShowPara, parameterQFilters));
        } else if (control instanceof CommonBaseDataFilterColumn) {
            CommonBaseDataFilterColumn commonBaseDataFilterColumn = (CommonBaseDataFilterColumn) control;
            // All three filter column kinds share one handler, differing only in the cast.
            handleCommonOrSchemeFilterColumn(parameterQFilters, commonBaseDataFilterColumn, qFilters, listShowPara);
        } else if (control instanceof SchemeBaseDataFilterColumn) {
            SchemeBaseDataFilterColumn schemeBaseDataFilterColumn = (SchemeBaseDataFilterColumn) control;
            handleCommonOrSchemeFilterColumn(parameterQFilters, schemeBaseDataFilterColumn, qFilters, listShowPara);
        } else if (control instanceof SchemeFilterColumn) {
            SchemeFilterColumn schemeFilterColumn = (SchemeFilterColumn) control;
            handleCommonOrSchemeFilterColumn(parameterQFilters, schemeFilterColumn, qFilters, listShowPara);
        }
        event.addQFilters(qFilters);
    }

    /**
     * If the caller's filters already contain an iscurrentversion condition, nothing is added, so
     * that condition stays the only one on that property. Null entries in the list are skipped.
     */
    private void handleCommonOrSchemeFilterColumn(List<QFilter> parameterQFilters, FilterColumn commonBaseDataFilterColumn, List<QFilter> qFilters, ListShowParameter listShowPara) {
        boolean ignoreCurrentVersion = false;
        for (QFilter qfilter : parameterQFilters) {
            if (qfilter == null) {
                continue;
            }
            if (HRStringUtils.equals(qfilter.getProperty(), "iscurrentversion")) {
                ignoreCurrentVersion = true;
                break;
            }
        }
        if (ignoreCurrentVersion) {
            return;
        }
        // Only source fields that are single or multi base-data properties get a version filter.
        // For any other property type, qFilters is left unchanged.
        IDataEntityProperty precondition = commonBaseDataFilterColumn.getFilterField().getSrcFieldProp();
        if (precondition instanceof BasedataProp) {
            String entityNum = commonBaseDataFilterColumn.getEntityType().getName();
            // 如果是查询插件中的过滤字段点击F7时则取数据字段绑定的业务实体规则过滤
            if (commonBaseDataFilterColumn.getEntityType() instanceof QueryEntityType) {
                BasedataProp basedataProp = (BasedataProp) precondition;
                // For a query entity the name is taken from the entity that owns the referenced id
                // property, rather than from the query entity itself.
                entityNum = basedataProp.getRefIdProp().getParent().getName();
            }
            qFilters.add(getVersionQFilter("bd", entityNum, listShowPara, parameterQFilters));
        } else if (precondition instanceof MulBasedataProp) {
            String entityNum = commonBaseDataFilterColumn.getEntityType().getName();
            // 如果是查询插件中的过滤字段点击F7时则取数据字段绑定的业务实体规则过滤
            if (commonBaseDataFilterColumn.getEntityType() instanceof QueryEntityType) {
                MulBasedataProp mulBasedataProp = (MulBasedataProp) precondition;
                entityNum = mulBasedataProp.getRefIdProp().getParent().getName();
            }
            qFilters.add(getVersionQFilter("bd", entityNum, listShowPara, parameterQFilters));
        }
    }

    /**
     * Acts only in "bdversion" mode and otherwise returns at once. The list itself is handed to
     * HisModelListProcessor.changeHisListBdQFilter.
     */
    private void changeBdQFilter(String selData, String entityNum, List<QFilter> parameterQFilters) {
        if (!HRStringUtils.equals(selData, "bdversion")) {
            return;
        }
        HisModelListProcessor.changeHisListBdQFilter(entityNum, parameterQFilters);
    }

    /**
     * Passes a null fuzzy config type, so any mode other than "bd" falls through to the
     * effect-version filter.
     */
    private QFilter getVersionQFilter(String selData, String entityNum, ListShowParameter listShowParameter, List<QFilter> parameterQFilters) {
        return getVersionQFilter(null, selData, entityNum, listShowParameter, parameterQFilters);
    }

    /**
     * Picks the condition in this order. "bd" gives iscurrentversion = true. A CURRENT_VERSION
     * config type gives the effecting-version filter. Anything else, including null, gives the
     * effect-version filter.
     */
    private QFilter getVersionQFilter(String hisFuzzyConfigType, String selData, String entityNum, ListShowParameter listShowParameter,
                                      List<QFilter> parameterQFilters) {
        QFilter qFilter;
        // selData is dereferenced directly, so callers must pass a non-null mode.
        if (selData.equals("bd")) {
            qFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
        }else{
            if(EnumHisFuzzyConfigType.CURRENT_VERSION.getType().equals(hisFuzzyConfigType)){
                qFilter = HisModelCommonService.getInstance().getEffectingVersionQFilter();
            }else{
                qFilter = HisModelCommonService.getInstance().getEffectVersionQFilter();
            }
        }
        return qFilter;
    }

    /**
     * 获取历史控件的业务实体ID
     */
    private String getBillFormId(IDataEntityProperty property) {
        // Stays null for any property that is neither BasedataProp nor MulBasedataProp.
        String entityNum = null;
        if (property instanceof BasedataProp) {
            entityNum = ((BasedataProp) property).getBaseEntityId();
        } else if (property instanceof MulBasedataProp) {
            entityNum = ((MulBasedataProp) property).getBaseEntityId();
        }
        return entityNum;
    }
}
