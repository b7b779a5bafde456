/*
 * Reads a date field from a form view as a base date, returning null rather than failing when the
 * view, field or value is missing.
 */
package kd.hr.hbp.business.domain.util.org.control;

import java.util.Date;

import kd.bos.form.IFormView;

/**
 * 预控件工具类
 *
 */
public final class HRControlUtil {

    private HRControlUtil() {
    }

    /**
     * 取界面上日期字段的值作为基准日期
     *
     * @param view      界面，可为null
     * @param dateField 日期字段标识，可为null
     * @return 日期；界面、字段不存在或字段无值时返回null
     */
    public static Date getBsedDateByViewDateId(IFormView view, String dateField) {
        // Checking the property first avoids reading a field the view's model does not define.
        if (view == null || dateField == null || view.getModel().getProperty(dateField) == null) {
            return null;
        }
        Object value = view.getModel().getValue(dateField);
        // A value of any other type is treated as no date.
        return value instanceof Date ? (Date) value : null;
    }
}
