/*
 * Narrows the choices that a list's filter columns and filter F7 pickers offer for the base data
 * entities in orgdesignField, using the org IDs that DataFilterService.getOrgDesignPerm returns
 * for the current user. Both event hooks go through setCustomFilter and then into
 * addPermOrgFilter. The page cache holds two kinds of entry: the permission result under
 * ORGDESIGNPERM, shared by all fields, and one serialized QFilter per field entity under
 * OrgdesignPerm_FILTER plus that entity ID. Later events on the same page reuse these entries
 * without calling the service again.
 */
package kd.hr.hbp.formplugin.web.odc.perm;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.basedata.service.BaseDataServiceImpl;
import kd.bos.context.RequestContext;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.odc.service.DataFilterService;
import kd.hr.hbp.common.odc.DimValueResultDTO;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 组织机构权限列表控制
 */
public final class CommonPermissionList extends HRDataBaseList {
	private static final String ORGDESIGNPERM = "OrgdesignPerm";
	private static final String OrgdesignPerm_FILTER = "OrgdesignPerm_FILTER";
	/**
	 * Fields that reference any entity outside this list get only the standard handling.
	 */
	private static final List<String> orgdesignField =
			Arrays.asList("hbjm_jobhr", "hbjm_jobscmhr",
					"hbjm_jobseqhr", "hbjm_jobfamilyhr",
					"hbjm_jobclasshr", "hbjm_jobgradescmhr",
					"hbjm_joblevelscmhr", "hbjm_jobgradehr", "hbjm_joblevelhr");

	@Override
	public void filterColumnSetFilter(SetFilterEvent args) {
		// 当前单据编码
		String entityNum = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
		// 过滤的字段对应的基础资料动态实体ID
		String fieldEntityId = ((CommonFilterColumn) args.getSource()).getFilterField().getRefEntityId();
		// The filter is added to the event before the superclass handling receives the same event
		// object.
		setCustomFilter(args, entityNum, fieldEntityId);
		// 执行标准处理
		super.filterColumnSetFilter(args);
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		// 当前单据编码
		String entityNum = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
		// 过滤的字段对应的基础资料动态实体ID
		String fieldEntityId = args.getRefEntityId();
		setCustomFilter(args, entityNum, fieldEntityId);
		// 执行标准处理
		super.filterContainerBeforeF7Select(args);

	}

	/**
	 * args is either a SetFilterEvent or a BeforeFilterF7SelectEvent; the Object overload of
	 * addQFilter dispatches on its runtime type.
	 */
	private void setCustomFilter(Object args, String entityNum, String fieldEntityId) {
		if (orgdesignField.contains(fieldEntityId)) {
			addPermOrgFilter(args, entityNum, fieldEntityId);
		}
	}

	/**
	 * 增加组织权限过滤
	 *
	 * @param args
	 * @param fieldEntityId  过滤字段对应的基础资料动态实体ID
	 */
	private void addPermOrgFilter(Object args, String entityNum, String fieldEntityId) {
		// 首先尝试从缓存中读取数据并转成QFilter
		boolean added = addQFilterFromCache(args, OrgdesignPerm_FILTER + fieldEntityId);
		// On a cache hit, the cached filter has already been added to the event, so no permission
		// lookup is needed.
		if (added) {
			return;
		}
		QFilter filter = null;
		DimValueResultDTO dimValueWithSub = getOrgDesignPerm(entityNum);
		// A null result or an isAll result leaves filter null, which addQFilter turns into a 1=1
		// filter, so no org restriction applies.
		if (dimValueWithSub != null && !dimValueWithSub.isAll()) {
			// The returned filter limits fieldEntityId's records to the permitted org IDs; the
			// true flag is passed through to getBaseDataFilter as shown.
			filter = new BaseDataServiceImpl().getBaseDataFilter(fieldEntityId, dimValueWithSub.getOrgIds(), true);
		}
		addQFilter(args, filter, false, OrgdesignPerm_FILTER + fieldEntityId);
	}

	/**
	 * 获取缓存中的维度数据。如果不存在则从服务端获取，然后放入缓存
	 */
	private DimValueResultDTO getOrgDesignPerm(String entityNum) {
		// 从页面缓存中读取维度数据
		String orgdesignPerm = getPageCache().get(ORGDESIGNPERM);
		// Any non-empty cached string is parsed back into the DTO; only a missing or empty entry
		// leads to the service call.
		if (!HRStringUtils.isEmpty(orgdesignPerm)) {
			return JSONObject.parseObject(orgdesignPerm, DimValueResultDTO.class);
		} else {
			// 取得本单据服务对应的参数、用户等信息
			String appId = this.getView().getFormShowParameter().getAppId();
			long userId = RequestContext.getOrCreate().getCurrUserId();
			DimValueResultDTO permResult = DataFilterService.getInstance().getOrgDesignPerm(entityNum, appId, userId);
			// 注意，即使维度为空，也是要存入缓存的
			getPageCache().put(ORGDESIGNPERM, JSONObject.toJSONString(permResult));
			return permResult;
		}
	}

	/**
	 * 从缓存中获取QFilter
	 */
	private boolean addQFilterFromCache(Object args, String cacheKey) {
		String filterStr = getPageCache().get(cacheKey);
		if (HRStringUtils.isEmpty(filterStr)) {
			return false;
		}
		// The filter is passed with fromCache set to true, so it is not written back to the cache.
		QFilter filter = QFilter.fromSerializedString(filterStr);
		addQFilter(args, filter, true, cacheKey);
		return true;
	}

	private void addQFilter(Object args, QFilter filter, boolean fromCache, String cacheKey) {
		if (filter == null) {
			// A 1=1 filter matches every row; using it instead of null lets the unrestricted
			// outcome be cached as well, so the next event for this field returns at the cache
			// check.
			filter = new QFilter("1", "=", 1);
		}
		if (args instanceof SetFilterEvent) {
			addQFilter((SetFilterEvent) args, filter);
		}
		if (args instanceof BeforeFilterF7SelectEvent) {
			addQFilter((BeforeFilterF7SelectEvent) args, filter);
		}

		// 不是从缓存里取，则需要存入缓存
		if (!fromCache) {
			// The key includes the field entity ID, so each referenced entity keeps its own cached
			// filter.
			getPageCache().put(cacheKey, filter.toSerializedString());
		}
	}

	/**
	 * 设置列表过滤器
	 */
	private void addQFilter(SetFilterEvent evt, QFilter qFilter) {
		if (qFilter == null) {
			return;
		}

		List<QFilter> oldList = evt.getCustomQFilters();
		List<QFilter> list = new ArrayList<QFilter>();
		list.add(qFilter);
		// When the event has no custom list yet, a new list holding only this filter is set on it.
		if (oldList == null) {
			evt.setCustomQFilters(list);
		} else {
			// 仅在可修改的列表上追加
			if (oldList instanceof ArrayList) {
				oldList.addAll(list);
			}
		}
	}

	/**
	 * 设置F7过滤器
	 */
	private void addQFilter(BeforeFilterF7SelectEvent evt, QFilter qFilter) {
		if (qFilter == null) {
			return;
		}

		List<QFilter> oldList = evt.getCustomQFilters();
		List<QFilter> list = new ArrayList<QFilter>();
		list.add(qFilter);
		if (oldList == null) {
			evt.setCustomQFilters(list);
		} else {
			// 仅在可修改的列表上追加
			if (oldList instanceof ArrayList) {
				oldList.addAll(list);
			}
		}
	}


}
