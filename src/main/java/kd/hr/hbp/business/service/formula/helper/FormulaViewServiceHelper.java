/*
 * Tells whether a form view was opened in view status, in which formulas can't be edited. A null
 * view or a null show parameter counts as not viewing.
 */
package kd.hr.hbp.business.service.formula.helper;

import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;

/**
 * 公式页面视图服务
 *
 */
public final class FormulaViewServiceHelper {

    private FormulaViewServiceHelper() {
    }

    /**
     * 页面是否为查看状态（显示参数的状态为查看）：查看状态不能编辑公式
     *
     * @param view 页面
     * @return 是否查看状态
     */
    public static boolean isViewStatus(IFormView view) {
        return view != null && view.getFormShowParameter() != null
                && view.getFormShowParameter().getStatus() == OperationStatus.VIEW;
    }
}
