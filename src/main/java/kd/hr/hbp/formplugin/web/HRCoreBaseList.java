package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;
import kd.sdk.annotation.SdkPlugin;

/**
 * HR云基础插件
 *
 */
@SdkPlugin(name = "人力云所有列表基类")
public class HRCoreBaseList extends AbstractListPlugin {

}
