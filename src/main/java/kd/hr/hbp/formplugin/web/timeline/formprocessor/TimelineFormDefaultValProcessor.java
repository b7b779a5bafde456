/*
 * Fills in default start and end dates for timeline models that forbid overlap. For unsaved
 * records, setDefaultDateForNew and setDefaultDateForPropChanged act only when every logic key has
 * a value and no timeline data yet exists for that key. They then set an empty startdate to today
 * and an empty enddate to the maximum effective end date, and lock enddate for the no-interruption
 * model. setEndDateDefaultVal handles the opposite case, a key that already has timeline data.
 * When startdate changes, it proposes an end date of the day before the next existing period
 * starts.
 */
package kd.hr.hbp.formplugin.web.timeline.formprocessor;

import java.util.Date;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.hr.hbp.business.service.timeline.util.TimeLineServiceUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.timeline.TimelineModelTypeEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.timeline.TimelineTplFormEdit;
import kd.hr.hbp.formplugin.web.timeline.util.TimeLinePluginUtil;
import kd.sdk.annotation.SdkInternal;

/**
 * 生效/失效日期默认值处理器
 */
@SdkInternal
public class TimelineFormDefaultValProcessor extends TimelineFormCommonProcessor {

	private static final Log LOGGER = LogFactory.getLog(TimelineFormDefaultValProcessor.class);

	public TimelineFormDefaultValProcessor(TimelineTplFormEdit plugin) {
		super(plugin);
	}

	/**
	 * Acts only on records not loaded from the database and only for the two no-overlap model
	 * types.
	 */
	public void setDefaultDateForNew() {
		TimelineEntityConf entityConfig = getEntityConfig();
		if (entityConfig != null && !getModel().getDataEntity().getDataEntityState().getFromDatabase()
				&& (entityConfig.getModelTypeEnum() == TimelineModelTypeEnum.NOINTERRUPTION_NOOVERLAP
						|| entityConfig.getModelTypeEnum() == TimelineModelTypeEnum.INTERRUPTION_NOOVERLAP)) {
			boolean hasNullVal = false;
			// One empty logic key stops the defaulting, because the existing-data check depends on
			// the whole key.
			for (String logicKey : entityConfig.getLogicKey()) {
				String val = TimeLineServiceUtil.getLogicKeyValToString(getModel().getDataEntity(), logicKey);
				if (HRStringUtils.isEmpty(val)) {
					hasNullVal = true;
					break;
				}
			}
			if (!hasNullVal && !TimeLineServiceUtil.isExistTimelineData(getModel().getDataEntity(), entityConfig)) {
				setDefaultDate();
				if (entityConfig.getModelTypeEnum() == TimelineModelTypeEnum.NOINTERRUPTION_NOOVERLAP) {
					getView().setEnable(Boolean.FALSE, new String[] { "enddate" });
				}
				// Resets the changed flag so that the defaults alone do not mark the form as
				// modified.
				getModel().setDataChanged(false);
			}
		}
	}

	/**
	 * Fires only when the changed property is a logic key and a date is still empty; unlike
	 * setDefaultDateForNew, it leaves the changed flag as it is.
	 */
	public void setDefaultDateForPropChanged(String propName) {
		TimelineEntityConf entityConfig = getEntityConfig();
		if (!getModel().getDataEntity().getDataEntityState().getFromDatabase() && entityConfig != null
				&& entityConfig.getLogicKey().contains(propName)
				&& (entityConfig.getModelTypeEnum() == TimelineModelTypeEnum.NOINTERRUPTION_NOOVERLAP
						|| entityConfig.getModelTypeEnum() == TimelineModelTypeEnum.INTERRUPTION_NOOVERLAP)) {
			boolean hasNullVal = false;
			for (String logicKey : entityConfig.getLogicKey()) {
				String val = TimeLineServiceUtil.getLogicKeyValToString(getModel().getDataEntity(), logicKey);
				if (HRStringUtils.isEmpty(val)) {
					hasNullVal = true;
					break;
				}
			}
			if (!hasNullVal && (getModel().getValue("startdate") == null || getModel().getValue("enddate") == null)
					&& !TimeLineServiceUtil.isExistTimelineData(getModel().getDataEntity(), entityConfig)) {
				setDefaultDate();
				if (entityConfig.getModelTypeEnum() == TimelineModelTypeEnum.NOINTERRUPTION_NOOVERLAP) {
					getView().setEnable(Boolean.FALSE, new String[] { "enddate" });
				}
			}
		}
	}

	public void setEndDateDefaultVal(String propName) {
		if (!HRStringUtils.equals(propName, "startdate")) {
			return;
		}
		TimelineEntityConf entityConfig = getEntityConfig();
		// Only the no-interruption, no-overlap model derives an end date from neighbouring
		// periods.
		if (entityConfig == null || entityConfig.getModelTypeEnum() != TimelineModelTypeEnum.NOINTERRUPTION_NOOVERLAP) {
			return;
		}
		Date startDate = (Date) getModel().getValue("startdate");
		Date endDate = (Date) getModel().getValue("enddate");
		// Requires existing timeline data for the key, the reverse of the condition used by the
		// two methods above.
		if (!getModel().getDataEntity().getDataEntityState().getFromDatabase() && startDate != null && endDate == null
				&& !logicKeyHasNullVal()
				&& TimeLineServiceUtil.isExistTimelineData(getModel().getDataEntity(), getEntityConfig())) {
			String entityNumber = getModel().getDataEntityType().getName();
			Date defaultEndDate = TimeLineServiceUtil.getMaxEffEndDate();
			QFilter logicKeyQFilter = TimeLineServiceUtil.getQueryTimelineQFilter(getModel().getDataEntity(),
					getEntityConfig().getLogicKey(), getEntityConfig().getLogicDelete());
			HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
			// Looks for an existing period covering startDate, that is, startdate <= startDate <=
			// enddate.
			DynamicObject dy = helper.queryOriginalOne("enddate",
					new QFilter[] { new QFilter("startdate", "<=", startDate),
							new QFilter("enddate", ">=", startDate), logicKeyQFilter });
			Date firstStartDate = null;
			// No covering period, so it takes the earliest start date recorded for the key.
			if (dy == null) {
				try {
					DataSet dataSet = helper.queryDataSet("Timeline setEndDateDefaultVal QueryFirst", "startdate",
							new QFilter[] { logicKeyQFilter }, "startdate", 1);
					Throwable e = null;
					try {
						for (Row row : dataSet) {
							firstStartDate = row.getDate("startdate");
						}
					} catch (Throwable e1) {
						e = e1;
						throw e1;
					} finally {
						if (dataSet != null) {
							if (e != null) {
								try {
									dataSet.close();
								} catch (Throwable e1) {
									e.addSuppressed(e1);
								}
							} else {
								dataSet.close();
							}
						}
					}
				} catch (Exception exception) {
					// Query errors are logged and swallowed; firstStartDate then stays null and
					// the maximum end date is used.
					LOGGER.error(exception);
				}
			} else {
				// A covering period exists, so it looks for the first period that starts after
				// that period's end.
				QFilter startDateFilter = new QFilter("startdate", ">", dy.getDate("enddate"));
				try {
					DataSet dataSet = helper.queryDataSet("Timeline setEndDateDefaultVal QueryNext", "startdate",
							new QFilter[] { logicKeyQFilter, startDateFilter }, "startdate", 1);
					Throwable e = null;
					try {
						for (Row row : dataSet) {
							firstStartDate = row.getDate("startdate");
						}
					} catch (Throwable e1) {
						e = e1;
						throw e1;
					} finally {
						if (dataSet != null) {
							if (e != null) {
								try {
									dataSet.close();
								} catch (Throwable e1) {
									e.addSuppressed(e1);
								}
							} else {
								dataSet.close();
							}
						}
					}
				} catch (Exception exception) {
					LOGGER.error(exception);
				}
			}
			LOGGER.info("TimelineFormDefaultValProcessor.setEndDateDefaultVal firstStartDate: {}", firstStartDate);
			// If the next period starts on the 10th, enddate becomes the 9th; with no later
			// period, the maximum effective end date stays.
			if (firstStartDate != null) {
				defaultEndDate = HRDateTimeUtils.addDay(firstStartDate, -1L);
			}
			getModel().setValue("enddate", defaultEndDate);
		}
	}

	/**
	 * Same check as the inline loops above: true as soon as any logic key reads as empty.
	 */
	private boolean logicKeyHasNullVal() {
		Set<String> logicKeys = getEntityConfig().getLogicKey();
		for (String logicKey : logicKeys) {
			String val = TimeLineServiceUtil.getLogicKeyValToString(getModel().getDataEntity(), logicKey);
			if (HRStringUtils.isEmpty(val)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Fills only empty dates, so values already entered are kept.
	 */
	private void setDefaultDate() {
		if (getModel().getValue("startdate") == null) {
			getModel().setValue("startdate", TimeLinePluginUtil.getTodayDate());
		}
		if (getModel().getValue("enddate") == null) {
			getModel().setValue("enddate", TimeLineServiceUtil.getMaxEffEndDate());
		}
	}

}
