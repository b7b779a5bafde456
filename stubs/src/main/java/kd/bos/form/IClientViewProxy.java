/*
 * Stand-in for the host platform's API (not the platform): the actions queued for the client of a view.
 */
package kd.bos.form;

public interface IClientViewProxy {

    void addAction(String action, Object param);

    /** Calls a method of a control on the client. */
    void invokeControlMethod(String key, String method, Object... args);

    /** Takes back the calls of this method of the control queued so far. */
    void removeInvokeControlMethod(String key, String method);

    /** Sets a property of a control on the client. */
    void setEntryProperty(String key, String property, Object value);
}
