package kd.hr.hbp.formplugin.web;

import kd.bos.bill.AbstractBillPlugIn;
import kd.sdk.annotation.SdkPlugin;

/**
 * HR云单据基础插件
 *
 */
@SdkPlugin(name = "人力云所有单据基类")
public class HRCoreBaseBillEdit extends AbstractBillPlugIn {

}
