/*
 * Stand-in for the host platform's API (not the platform): a form shown on a mobile device, opened with a
 * MobileFormShowParameter; otherwise as FormView.
 */
package kd.bos.mvc.form;

import kd.bos.form.IMobileView;

public class MobileFormView extends FormView implements IMobileView {
}
