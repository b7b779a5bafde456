/*
 * Copies the attachments stored against an earlier record id into the attachment panels of the
 * open form, and toggles those panels' enabled state. Both public entry points first walk the
 * control tree with findAttachments to collect every AttachmentPanel key, then act on each key.
 * For copying, each panel's bound entity is queried for the source record's attachments. A panel
 * with no bound entity uses the form's own entity. Each file is re-saved as a temp file with a
 * fresh uid and billPkId "0", and creator names come from one batched user lookup. The new list
 * goes both to the server-side panel and to the client control.
 */
package kd.hr.hbp.formplugin.web.history.form.processor;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.web.actions.utils.FilePremissionUtil;
import kd.hr.hbp.business.service.timeline.util.TimelineAttachmentUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 历史数据维护附件处理类
 */
@SdkInternal
public class HisModelAttachProcessor extends HisModelBaseProcessor {

	public HisModelAttachProcessor(AbstractFormPlugin plugIn) {
		super(plugIn);
	}

	/**
	 * 手动设置附件面板按钮状态
	 *
	 * @param enableAttachment 控制附件面板按钮状态
	 */
	public void setEnableAttachment(boolean enableAttachment) {
		Set<String> attachmentKeys = Sets.newHashSetWithExpectedSize(16);
		// 查找附件面板所有的key
		findAttachments(getView().getRootControl(), attachmentKeys);
		// A form with no attachment panel leaves the view untouched.
		if (attachmentKeys.isEmpty()) {
			return;
		}
		for (String attachKey : attachmentKeys) {
			//控制附件面板按钮状态
			getView().setEnable(enableAttachment, attachKey);
		}
	}

	/**
	 * 拷贝历史版本附件到当前版本单据上
	 *
	 * @param copyDataId 附件原数据ID
	 */
	public void copyAttachmentsToCurrentPage(long copyDataId) {
		// 拷贝历史版本附件到当前版本单据上
		Set<String> attachKeys = Sets.newHashSetWithExpectedSize(16);
		// 查找附件面板所有的key
		findAttachments(getView().getRootControl(), attachKeys);
		// An empty key set makes the overload return before any service call.
		copyAttachmentsToCurrentPage(copyDataId, attachKeys);
	}

	/**
	 * 拷贝历史版本附件到当前版本单据上
	 *
	 * @param copyDataId 附件原数据ID
	 */
	public void copyAttachmentsToCurrentPage(long copyDataId, Set<String> attachKeys) {
		// 拷贝历史版本附件到当前版本单据上
		if (attachKeys.isEmpty()) {
			return;
		}

		// Fallback entity for panels that declare no bound entity; it is computed once because it
		// is the same for every key.
		String entityNumber = this.getEntityNumber();
		IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
		for (String attachKey : attachKeys) {

			// The cast holds for keys found by findAttachments. Keys handed in by callers of this
			// overload must also name attachment panels.
			AttachmentPanel attachmentpanel = (AttachmentPanel) this.getView().getControl(attachKey);
			String bindEntityNumber = attachmentpanel.getEntityId();
			if (HRStringUtils.isEmpty(bindEntityNumber)) {
				bindEntityNumber = entityNumber;
			}

			// 获取原数据的附件
			List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(
					bindEntityNumber, copyDataId, attachKey);

			List<Map<String, Object>> newAttachments = new ArrayList<>(attachments.size());
			// Loads the creator names for all of this panel's attachments in one query instead of
			// one query per attachment.
			Map<Long, ILocaleString> attachmentUserNames = getAttachmentUserNames(attachments);
			// An index loop is used because i becomes the sort value, so the copies keep the
			// source order 0, 1, 2 and so on.
			for (int i = 0; i < attachments.size(); i++) {
				Map<String, Object> attachment = attachments.get(i);
				Map<String, Object> newAttachment = new HashMap<>(16);
				String url = (String) attachment.get("url");
				String name = (String) attachment.get("name");
				url = TimelineAttachmentUtil.getPathUrl(url);
				// The stored url is turned into a path and saved as a temp file, so the new entry
				// refers to its own file rather than to the source record's stored one.
				newAttachment.put("url", TimelineAttachmentUtil.saveAsTempFile(url, name));
				newAttachment.put("uid", AttachmentServiceHelper.generateUid());
				newAttachment.put("name", name);
				newAttachment.put("size", attachment.get("size"));
				newAttachment.put("status", attachment.get("status"));
				newAttachment.put("entityNum", bindEntityNumber);
				// billPkId "0" leaves the copy unattached to any saved record, while entityNum
				// keeps the panel's binding.
				newAttachment.put("billPkId", "0");
				newAttachment.put("createdate", attachment.get("createdate"));
				newAttachment.put("lastModified", attachment.get("lastModified"));
				newAttachment.put("createUserId", attachment.get("createUserId"));
				ILocaleString createUserName = attachmentUserNames.get((Long) attachment.get("createUserId"));
				// If the creator id is missing or was not found in bos_user, the current user's
				// name is used. getAttachmentUserNames always puts that name in the map.
				if (createUserName == null) {
					createUserName = attachmentUserNames.get(RequestContext.get().getCurrUserId());
				}
				newAttachment.put("creator", createUserName);
				newAttachment.put("sort", i);
				newAttachments.add(newAttachment);
			}
			// Serialized before bindData and upload run, so the client copy below is rebuilt from
			// the list exactly as first built.
			String copyStr = SerializationUtils.toJsonString(newAttachments);
			boolean hasPermission =
					FilePremissionUtil.hasAttachmentOpPermission(bindEntityNumber, "2NJ6+I0X0CJ8", this.getView(), false,
							attachKey, clientViewProxy);
			// When the permission check fails, the server panel is bound to an empty list, but the
			// client still receives the copied attachments through addAttachment below.
			if (!hasPermission) {
				// 没有权限时 ListAttachmentPanel 执行顺序冲突，无法看见，只能先bindData一个空的附件
				attachmentpanel.bindData(Lists.newArrayList());
			} else {
				// 建议使用bindData方法来添加附件。
				attachmentpanel.bindData(newAttachments);
				// upload is called after bindData with the same list, so the panel both shows and
				// uploads the new temp-file entries.
				attachmentpanel.upload(newAttachments);
			}
			// 通过序列化重新拷贝一份，防止脏数据的产生
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> copyAttachments = (List<Map<String, Object>>) SerializationUtils.fromJsonString(
					copyStr, List.class);
			// 添加附件相关的控件
			clientViewProxy.invokeControlMethod(attachKey, "addAttachment", new Object[]{copyAttachments});
		}
	}

	/**
	 * 获取附件中人员姓名
	 */
	private Map<Long, ILocaleString> getAttachmentUserNames(List<Map<String, Object>> attachments) {
		// Collects every createUserId that is present, duplicates included, and loads the id and
		// name of those users from bos_user with a single in-filter.
		Map<Long, ILocaleString> userNames = new HashMap<>(16);
		HRBaseServiceHelper userHelper = new HRBaseServiceHelper("bos_user");
		List<Long> createUserIds = attachments.stream()
				.filter(attachment -> attachment.containsKey("createUserId"))
				.map(attachment -> (Long) attachment.get("createUserId"))
				.collect(Collectors.toList());
		DynamicObject[] users = userHelper.load("id, name", new QFilter[]{new QFilter("id", "in", createUserIds)});
		for (DynamicObject user : users) {
			userNames.put(user.getLong("id"), user.getLocaleString("name"));
		}

		// Adds the current user's name when it was not already loaded, so the caller's fallback
		// lookup always finds a value.
		long currUserId = RequestContext.get().getCurrUserId();
		if (!userNames.containsKey(currUserId)) {
			DynamicObject currentUser = UserServiceHelper.getCurrentUser("name");
			userNames.put(currUserId, currentUser.getLocaleString("name"));
		}
		return userNames;
	}

	/**
	 * 查找附件面板所有的key（递归）
	 *
	 * @param control        控件或控件容器
	 * @param attachmentKeys 存储附件面板key的集合
	 */
	public void findAttachments(Control control, Set<String> attachmentKeys) {
		// Depth-first walk: containers are recursed into, attachment panels are added and other
		// controls are ignored. The set drops duplicate keys.
		if (control instanceof Container) {
			// container递归
			for (Control item : ((Container) control).getItems()) {
				findAttachments(item, attachmentKeys);
			}
		} else if (control instanceof AttachmentPanel) {
			// 附件面板 : 只单独拿出来
			attachmentKeys.add(control.getKey());
		}
	}

	/**
	 * 是否附件字段
	 */
	public boolean isAttachField(DynamicObjectType dynamicObjectType) {
		// A field counts as an attachment field only when its type has an fbasedataid property
		// that is a basedata reference to bd_attachment. A missing property or any other property
		// type gives false.
		DynamicProperty property = dynamicObjectType.getProperty("fbasedataid");
		if (property instanceof BasedataProp) {
			BasedataProp bp = (BasedataProp)property;
			String baseEntityId = bp.getBaseEntityId();
			return "bd_attachment".equals(baseEntityId);
		}
		return false;
	}
}
