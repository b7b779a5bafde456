/*
 * Supplies default behaviour for a list form with an administrative-organization tree on the left
 * and a list filtered by the chosen node on the right. initAdminOrgTree builds the root from an
 * OrgTreeParam made by getOrgTreeParam, which pulls permission filters from
 * buildBaseDataControllerFilter. Those filters are cached in the page cache under
 * CONTROLLER_FILTERS, so the controllers run at most once per page. On a node click,
 * buildAdminOrgTreeListFilter replaces the platform filter with one built from getOrgField,
 * getParentOrgField and getOrgLongNumber, unless a fast-filter search has set IS_SEARCH_CLICK.
 * Implementers supply the view, models and page cache, and may override the view and field
 * getters.
 */
package kd.hr.hbp.formplugin.web.template;

import java.util.List;

import kd.bos.base.BasedataHelper;
import kd.bos.base.IBasedataController;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.org.utils.OrgBillListCommon;
import kd.bos.org.utils.OrgTreeUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 公共行政组织F7列表插件
 */
public interface IHRF7AdminOrgTreeListPlugin {

	/**
	 * Page-cache key holding the JSON form of the controller filters, so later calls reuse them
	 * instead of running the controllers again.
	 */
	String CONTROLLER_FILTERS = "controllerFilters";
	/**
	 * Page-cache key set to "true" after a search with fast filters; while it holds "true", tree
	 * clicks add no node filter. A search without fast filters removes it.
	 */
	String IS_SEARCH_CLICK = "isSearchClick";

	IFormView getView();

	ITreeModel getTreeModel();

	IDataModel getModel();

	IPageCache getPageCache();
	
	/**
	 * 拿到行政组织树根节点
	 */
	default void initAdminOrgTree(){
		Object rootId = getView().getFormShowParameter().getCustomParam("rootId");
		// A blank or absent rootId becomes 0, which getOrgTreeParam passes on as the whole tree; a
		// non-numeric value throws NumberFormatException.
		long orgId = StringUtils.isNotBlank(rootId) ?  Long.parseLong(rootId.toString()) : 0;
		OrgTreeParam param = getOrgTreeParam(orgId);
		
		TreeNode root = OrgUnitServiceHelper.getTreeRootNodeById(param);
		// When the service finds no root for these params, a placeholder node with id "0" is used,
		// which is the id getBuildTreeListFilter treats as unfiltered.
		if (root == null) {
			root = new TreeNode("", "0", ResManager.loadKDString("全部", "OrgViewTreeListPlugin_0", "bos-org-formplugin"));
		}

		getTreeModel().setRoot(root);
		// Making the root current means the first list load uses the root's filter, which adds
		// nothing.
		getTreeModel().setCurrentNodeId(root.getId());
	}
	
	/**
	 * 生成行政组织树参数
	 * @param orgId 要显示的行政树根节点，0：全部
	 */
	default OrgTreeParam getOrgTreeParam(long orgId) {
		// The cast assumes the form was opened as a list; any other show-parameter type throws
		// ClassCastException.
		ListShowParameter listShowParameter = (ListShowParameter)getView().getFormShowParameter();
		OrgTreeParam param = new OrgTreeParam();
		param.setId(orgId);
		// 行政组织默认显示行政视图
		String orgViewNumber = this.getOrgViewNumber();
		param.setOrgViewNumber(orgViewNumber);

		// 标记冻结状态
		param.setMarkFreeze(true);

		// Form是否包含禁用的数据
		boolean includeDisable = OrgBillListCommon.isIncludeFreeze(getModel());
		param.setIncludeFreeze(includeDisable);
		param.setIncludeDisable(includeDisable);

		// 组织档的权限控制, 控制到顶层
		this.buildBaseDataControllerTreeFilter(param.getCustomFilterList());

		// 非F7或F7样式为0、3时，根节点按过滤范围构建
		boolean buildRootNodeInRange = (!listShowParameter.isLookUp() || 0 == listShowParameter.getF7Style() || 3 == listShowParameter.getF7Style());
		if(buildRootNodeInRange) {
			// 内置过滤条件
			param.getCustomFilterList().addAll(listShowParameter.getListFilterParameter().getQFilters());
		}
		param.setBuildRootNodeInRange(buildRootNodeInRange);
		return param;
	}
	
	@SuppressWarnings("unchecked")
	default void buildBaseDataControllerTreeFilter(List<QFilter> qFilters) {
		// Passing false means getBillListEntityType always picks the org entity by view type,
		// never the list's own entity.
		buildBaseDataControllerFilter(qFilters,false);
	}
	/**
	 * 设置权限过滤
	 * @param qFilters 权限过滤
	 * @param isAddListFilter 是否使用setFilter事件, 单据列表使用
	 */
	@SuppressWarnings("unchecked")
	default void buildBaseDataControllerFilter(List<QFilter> qFilters, boolean isAddListFilter) {
		ListShowParameter listShowParameter = (ListShowParameter)getView().getFormShowParameter();
		// The cast requires the implementing plugin's view to be a list view.
		EntityType dataEntityType = ((IListView) this.getView()).getListModel().getDataEntityType();

		// 如果已有，则使用
		if (StringUtils.isNotEmpty(getPageCache().get(CONTROLLER_FILTERS))) {
			List<QFilter> controllerFilters = SerializationUtils.fromJsonStringToList(getPageCache().get(CONTROLLER_FILTERS), QFilter.class);
			qFilters.addAll(controllerFilters);
		} else if ("t_org_structure".equalsIgnoreCase(dataEntityType.getAlias())) {// 只有组织视图有权限控制，其他都不加
			String orgViewType = getOrgViewType();
			// The custom params are set before the event is built so controllers reading the show
			// parameter see view type, view number and the disabled flag.
			listShowParameter.setCustomParam("orgFuncId", orgViewType);
			listShowParameter.setCustomParam("orgViewSchemeNumber", this.getOrgViewNumber());
			listShowParameter.setCustomParam("isshowdisabled", OrgBillListCommon.isIncludeFreeze( this.getModel()));
			BaseDataCustomControllerEvent e = new BaseDataCustomControllerEvent(this, listShowParameter);

			// 组织档类型
			BasedataEntityType entityType = getBillListEntityType(orgViewType, isAddListFilter, dataEntityType);

			// Each controller configured on the entity type adds its filters to the one shared
			// event; the combined list is copied out below.
			for (IBasedataController controller : BasedataHelper.<IBasedataController>createPlugin(entityType.getBasedataControllersProp())) {
				controller.buildBaseDataCoreFilter(e);
			}

			qFilters.addAll(e.getQfilters());
			getPageCache().put(CONTROLLER_FILTERS, SerializationUtils.toJsonString(e.getQfilters()));
		}
	}

	default BasedataEntityType getBillListEntityType(String orgViewType, boolean isAddListFilter, EntityType dataEntityType) {
		BasedataEntityType entityType = null;
		// Only a list-filter call from a non-lookup form uses the list's own entity type, and the
		// cast assumes that entity is basedata.
		if (isAddListFilter && !this.isOrgF7()) {
			entityType = (BasedataEntityType)dataEntityType;
		}
		if (entityType == null) {
			// View type "01" maps to bos_adminorg; any other value maps to bos_org.
			if ("01".equals(orgViewType)) {
				entityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType("bos_adminorg");
			} else {
				entityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType("bos_org");
			}
		}
		return entityType;
	}

	default boolean isOrgF7() {
		return ((ListShowParameter)getView().getFormShowParameter()).isLookUp();
	}
	/**
	 * 组织树使用的视图编码，默认为行政视图，子类可覆盖
	 * @return 视图编码
	 */
	default String getOrgViewNumber() {
		return "01";
	}
	
	/**
	 * 组织树使用的视图类型，默认为行政视图，子类可覆盖
	 * @return 视图类型
	 */
	default String getOrgViewType() {
		return "01";
	}

	/**
	 * 按树节点过滤单据列表，过滤条件由isIncludeGrand、getOrgField、getParentOrgField等方法决定
	 */
	default void buildAdminOrgTreeListFilter(BuildTreeListFilterEvent e){
		// Cancelling stops the platform's default tree filter, so the only filter applied is the
		// one added here, if any.
		e.setCancel(true);

		// 如果是点击过搜索按钮，则不用再处理往下查询
		if(!Boolean.parseBoolean(getPageCache().get(IS_SEARCH_CLICK))){
			QFilter subOrgFilter = this.getBuildTreeListFilter(e.getNodeId().toString());
			if(subOrgFilter != null){
				e.addQFilter(subOrgFilter);
			}
		}
	}

	default QFilter getBuildTreeListFilter(String nodeId) {
		QFilter subOrgFilter = null;
		// 只有不是根节点，才需要构建下级组织信息
		if(!StringUtils.isBlank(nodeId) && !"0".equals(nodeId)) {
			long orgId = Long.parseLong(nodeId);

			// 获取当前节点以及子节点对应的组织
			if(isIncludeGrand() == true) {
				String orgViewNumber = this.getOrgViewNumber();	
				QFilter viewFilter = new QFilter("view.number", QCP.equals, orgViewNumber);
				QFilter orgFilter = new QFilter(this.getOrgField(), QCP.equals, orgId);
				QFilter[] filters = new QFilter[]{viewFilter, orgFilter};
				DynamicObject structObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure", "longnumber", filters);
				// With no structure row, null is returned, so not even the node itself is
				// filtered.
				if(structObj == null){
					return subOrgFilter;
				}
				// Example: longnumber "A!B" gives the pattern "A!B!%", matching "A!B!C" but not
				// "A!BC" or the node itself, which the OR below adds back.
				String longNumberFilter = structObj.getString("longnumber") + "!%";
				subOrgFilter = QFilter.like(this.getOrgLongNumber(), longNumberFilter);
			}
			else {
				subOrgFilter = new QFilter(this.getParentOrgField(), QCP.equals, orgId);
			}

			QFilter currentOrgFilter = new QFilter(this.getOrgField(), QCP.equals, orgId);
			currentOrgFilter = currentOrgFilter.or(subOrgFilter);

			return currentOrgFilter;
		}
		return null;
	}


	default void afterFilterContainerSearchClick(FilterContainerSearchClickArgs args){
		// 如果存在快速过滤，需要对行政组织树的左键进行处理，避免点击左键后左侧树筛选，右侧又筛选一次，导致结果不准确
		if(!CollectionUtils.isEmpty(args.getFastQFilters())){
			this.getPageCache().put(IS_SEARCH_CLICK, "true");
		} else {
			this.getPageCache().remove(IS_SEARCH_CLICK);
		}
		// The row-click cache is cleared on every search, with or without fast filters.
		OrgTreeUtils.removeListRowClickCache(this.getPageCache());
	}

	/**
	 * 是否包含下级行政组织， 默认为false
	 */
	default boolean isIncludeGrand(){
		return false;
	}
	
	/**
	 * 获取子行政组织的组织字段， 默认为当前业务单据数据基于行政组织的字段名为org
	 */
	default String getOrgField() {
		return "org";
	}

	default String getParentOrgField(){
		return "parent";
	}

	default String getOrgLongNumber(){
		return "longnumber";
	}
}
