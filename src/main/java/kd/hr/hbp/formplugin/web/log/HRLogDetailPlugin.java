package kd.hr.hbp.formplugin.web.log;

import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * HR日志详情界面插件
 *
 */
public class HRLogDetailPlugin extends HRDataBaseEdit {
}
