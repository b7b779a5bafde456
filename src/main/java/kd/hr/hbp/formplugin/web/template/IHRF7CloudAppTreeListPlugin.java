/*
 * Builds a cloud and application tree for HR lists and turns the selected node into an IN filter
 * on the list's cloud or application field. initCloudAppTree reads show-parameter custom params to
 * choose cloud and app ids, builds the tree, reorders the clouds to the HR sort order, and writes
 * the HR app id sets back to the show parameter as JSON. buildCloudAppTreeListFilter depends on
 * that tree being in the tree model and on each node's data marking it as root, cloud or app.
 * addFilter adds the base app filter on list load, using getCustomFilter and getHRAppFilter
 * inherited from IHRF7TreeFilter.
 */
package kd.hr.hbp.formplugin.web.template;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRAppServiceHelper;
import kd.hr.hbp.business.servicehelper.HRCloudServiceHelper;

public interface IHRF7CloudAppTreeListPlugin extends IHRF7TreeFilter {
	public static Log LOGGER = LogFactory.getLog(IHRF7CloudAppTreeListPlugin.class);

	/**
	 * Custom-param key choosing the leaf level, "app" (the default when absent) or "cloud".
	 */
	public static final String LEAFTYPE = "leafType";
	public static final String LEAFTYPE_APP = "app";
	public static final String LEAFTYPE_CLOUD = "cloud";
	
	IFormView getView();

	ITreeModel getTreeModel();


	/**
	 * 初始化树根节点
	 */
	default void initCloudAppTree() {
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		String leafType = (String) listShowParameter.getCustomParam(LEAFTYPE);
		if(StringUtils.isEmpty(leafType)) {
			leafType = LEAFTYPE_APP;
		}

		//是否显示不可见节点
		boolean showInvisible = Boolean.TRUE.equals(listShowParameter.getCustomParam("showInvisible"));

		//过滤不可见节点 只显示可见节点
		boolean onlyVisible = false;
		// Example: leafType app opened as a lookup gives onlyVisible false, so invisible apps are
		// kept; the same tree opened as a plain list gives true.
		if(!showInvisible){
			onlyVisible = ( LEAFTYPE_CLOUD.equals(leafType) || !listShowParameter.isLookUp());//列表显示
		}
		//云
		List<String> cloudIds = HRCloudServiceHelper.getAllHRCommonCloudIdsSort();
		//默认获取不含扩展应用的HR应用
		Set<String> appIds = HRAppServiceHelper.getAllHRAppIdsExceptExt(onlyVisible);
		//所有HR应用（包含扩展应用）
		Set<String> allAppIds = HRAppServiceHelper.getAllHRAppIds(onlyVisible); 
		
		// Both sets are published before the branches below change appIds, so they hold the
		// unchanged HR sets.
		listShowParameter.setCustomParam("hr_bizappids", SerializationUtils.toJsonString(allAppIds));
		listShowParameter.setCustomParam("hr_bizappidsExceptExt", SerializationUtils.toJsonString(appIds));
		// App leaves start from all HR apps including extension apps; extCloudId adds
		// comma-separated clouds and their apps, and a bizappids JSON param then replaces the app
		// set entirely while the extra clouds stay.
		if(LEAFTYPE_APP.equals(leafType)) {
			appIds = allAppIds;
			//默认是基础应用， 特殊点可以扩充其他云
			String extCloudId = (String) listShowParameter.getCustomParam("extCloudId");
			if (StringUtils.isNotEmpty(extCloudId)) {
				List<String> extCloudIds = Arrays.asList(extCloudId.split(","));
				cloudIds.addAll(extCloudIds);
				appIds.addAll(HRAppServiceHelper.getAPPByCloudIds(extCloudIds, onlyVisible));
			}

			//如果传入了bizappids，则只显示这些应用
			String tempIds = (String) listShowParameter.getCustomParam("bizappids");
			if (StringUtils.isNotEmpty(tempIds)) {
				appIds =  SerializationUtils.fromJsonString(tempIds, Set.class);
			}
		}
		else {
			//参数增加设置：是否将扩展应用显示出来
			String isShowExtApp =  (String) listShowParameter.getCustomParam("isShowExtapp");
			if (StringUtils.isNotEmpty(isShowExtApp)  && Boolean.parseBoolean(isShowExtApp)) {
				appIds = allAppIds;
			}

			//传入扩展应用所在的云
			String extCloudId = (String) listShowParameter.getCustomParam("extCloudId");
			if (StringUtils.isNotEmpty(extCloudId)) {
				List<String> extCloudIds = Arrays.asList(extCloudId.split(","));
				cloudIds.addAll(extCloudIds);
				if (StringUtils.isNotEmpty(isShowExtApp)  && Boolean.parseBoolean(isShowExtApp)) {
					appIds.addAll(HRAppServiceHelper.getAPPByCloudIds(extCloudIds, onlyVisible));;
				} else
					appIds.addAll(HRAppServiceHelper.getAppExceptExtByCloudIds(extCloudIds, onlyVisible));
			}
		}

		String industryId = (String) listShowParameter.getCustomParam("industryid");
		TreeNode root = AppUtils.getSubsysTree(cloudIds.toArray(new String[cloudIds.size()]),
				appIds.toArray(new String[appIds.size()]), industryId, leafType,
				true, false,true);
		//处理子节点，排序让云的顺序按照HR手动排序的来
		if (root.getChildren() != null) {
			// Collectors.toMap throws IllegalStateException if two children share an id.
			Map<String, TreeNode> children = root.getChildren().stream()
					.collect(Collectors.toMap(TreeNode::getId, it -> it));
			List<TreeNode> childrenList = Lists.newArrayListWithExpectedSize(cloudIds.size());
			// Example: cloudIds [c2, c1] and children c1, c2, c3 give [c2, c1]; c3 is dropped
			// because it is not in cloudIds.
			for (String cloudId : cloudIds) {
				if (null != children.get(cloudId)) {
					childrenList.add(children.get(cloudId));
				}
			}
			root.setChildren(childrenList);
		}
		
		this.getTreeModel().setRoot(root);
		String rootId = root.getId();
		this.getTreeModel().setCurrentNodeId(rootId);
		
		LOGGER.debug("子系统树根节点ID为：%s", rootId);
	}
	

	default void buildCloudAppTreeListFilter(BuildTreeListFilterEvent evt) {
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		String type = (String) listShowParameter.getCustomParam(LEAFTYPE);
		String currentNodeId = (String) evt.getNodeId();
		TreeNode currentNode = this.getTreeModel().getRoot().getTreeNode(currentNodeId, 5);
		// The node's data gives its kind: "root", "cloud", or anything else, which is treated as
		// an app.
		String leafType = (String) currentNode.getData();
		
		//表示是云下的树
		if(StringUtils.isNotEmpty(type) && LEAFTYPE_CLOUD.equals(type)) {
			Set<String> cloudList = Sets.newHashSetWithExpectedSize(16);
			if (LEAFTYPE_CLOUD.equals(leafType)) {
				cloudList.add(currentNodeId);
			}
			else if ("root".equals(leafType)) {
				List<TreeNode>  cloudNodeList = this.getTreeModel().getRoot().getChildren();
				if (cloudNodeList != null && cloudNodeList.size() > 0) {
					for (TreeNode treeNode : cloudNodeList) {
						if (null != treeNode && null != treeNode.getId()) {
							cloudList.add(treeNode.getId());
						}
					}
				}
			}
			QFilter q1 = new QFilter(getCloudId(), QCP.in, cloudList);
			evt.addQFilter(q1);
		}
		else {//走到这里type就是APP
			Set<String> appList = Sets.newHashSetWithExpectedSize(16);
			if (LEAFTYPE_CLOUD.equals(leafType)) {
				List<TreeNode>  appNodeList = currentNode.getChildren();
				if (appNodeList != null && !appNodeList.isEmpty()) {
					for (TreeNode treeNode : appNodeList) {
						if (null != treeNode && StringUtils.isNotEmpty(treeNode.getId())) {
							appList.add(treeNode.getId());
						}
					}
				}
			}
			//当前点击的根节点 ，需要特殊处理，加载出所有的App
			else if ("root".equals(leafType)) {
				List<TreeNode>  appNodeList = Lists.newArrayListWithExpectedSize(16);
				List<TreeNode>  cloudNodeList = this.getTreeModel().getRoot().getChildren();
				if(cloudNodeList != null && cloudNodeList.size() > 0) {
					for (TreeNode treeNode : cloudNodeList) {
						if (null  != treeNode && null != treeNode.getChildren()) {
							appNodeList.addAll(treeNode.getChildren());
						}
					}

					for (TreeNode treeNode: appNodeList) {
						if (null != treeNode && StringUtils.isNotEmpty(treeNode.getId())) {
							appList.add(treeNode.getId());
						}
					}
				}
			}
			else {
				//应用节点，直接按当前节点过滤
				appList.add(currentNodeId);
			}

			// An empty set, such as a cloud with no apps, adds no filter, so the list stays
			// unfiltered.
			if (!appList.isEmpty()) {
				// Widens the set with the ids of bos_devportal_bizapp records whose masterid is
				// one of the chosen ids, so rows holding either id match.
				DynamicObject[] objs = BusinessDataServiceHelper.load("bos_devportal_bizapp", "id",
						new QFilter[]{new QFilter("masterid", QCP.in, appList)});

				if (objs.length > 0) {
					for (DynamicObject dynamicObject : objs) {
						appList.add(dynamicObject.getString("id"));
					}
				}

				QFilter qFilter = new QFilter(getBizAppId(), QCP.in, appList);
				evt.addQFilter(qFilter);
			}
		}
	}

	/**
	 * 添加树的过滤方法 子类可继承复写
	 */
	default void addFilter(SetFilterEvent evt) {
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();

		QFilter customFilter = getCustomFilter(listShowParameter);
		// A custom filter, when present, is the only filter added; the leaf-type check and the app
		// filter are skipped.
		if (null != customFilter) {
			evt.addCustomQFilter(customFilter);
			return;
		}

		String type = (String) listShowParameter.getCustomParam(LEAFTYPE);

		//云类型且没有应用字段时，不加应用过滤
		if (StringUtils.isNotEmpty(type) && LEAFTYPE_CLOUD.equals(type) && StringUtils.isEmpty(getBizAppId())) {
			return;
		}

		//APP
		QFilter qFilter = getHRAppFilter(listShowParameter);
		if(null != qFilter) {
			evt.addCustomQFilter(qFilter);
		}
	}

	@Override
	default String getBizAppId(){
		return "bizappid";
	}

	@Override
	default String getCloudId(){
		return "bizcloud";
	}
}
