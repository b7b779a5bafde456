/*
 * Stand-in for the host platform's API (not the platform): a plug-in that hears that a form it showed closed.
 */
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

public interface ICloseCallBack {

    void closedCallBack(ClosedCallBackEvent e);
}
