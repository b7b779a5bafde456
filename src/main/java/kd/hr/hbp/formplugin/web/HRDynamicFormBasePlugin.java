/*
 * Shared base class for HR dynamic-form plugins; it adds no behaviour.
 */
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.annotation.SdkPlugin;

@SdkPlugin(name = "HR动态表单插件基类")
public class HRDynamicFormBasePlugin extends AbstractFormPlugin {

}
