/*
 * Overrides beforeCheckDataPermission with an empty body and no superclass call.
 */
package kd.hr.hbp.formplugin.web;

import kd.bos.form.events.BeforeDoCheckDataPermissionArgs;

/**
 * 数据权限公共的界面插件
 *
 */
public final class HRPermCommonEdit extends HRDataBaseEdit {

	public void beforeCheckDataPermission(BeforeDoCheckDataPermissionArgs args) {

	}
}
