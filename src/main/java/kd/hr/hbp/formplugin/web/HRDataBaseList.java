package kd.hr.hbp.formplugin.web;

import kd.sdk.annotation.SdkPlugin;

/**
 * HR基础资料列表插件基类
 *
 */
@SdkPlugin(name = "人力云基础资料列表基类")
public class HRDataBaseList extends HRCoreBaseList {

}
