package kd.hr.hbp.formplugin.web;

import kd.sdk.annotation.SdkPlugin;

/**
 * HR云单据列表基础插件
 *
 */
@SdkPlugin(name = "人力云所有单据列表基类")
public class HRCoreBaseBillList extends HRCoreBaseList {

}
