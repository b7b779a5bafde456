/*
 * Holds two one-element arrays of template form ids, one for dialog templates and one for ordinary
 * basedata templates.
 */
package kd.hr.hbp.common.constants;

/**
 * HR基础资料常量
 *
 */
public final class HRBaseConstants {

    /**
     * 对话框单据模板：继承它们的基础资料单据不控制标题
     */
    public static final String[] templateDlg = {"hbp_basedatadlgtpl"};

    /**
     * 基础资料模板：继承它们的基础资料单据，打开时标题为“单据名称-数据名称”
     */
    public static final String[] templateTpl = {"hbp_basedatatpl"};

    private HRBaseConstants() {
    }
}
