package kd.hr.hbp.formplugin.web.query;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

/**
 * @Description 列表F7 包含树插件
 */
@Deprecated
@ExcludeFromJacocoGeneratedReport
public class HRQueryF7ListPlugin extends HRQueryF7TreeListPlugin {
}
