/*
 * Stand-in for the host platform's API (not the platform): the actions queued for the client of a view.
 */
package kd.bos.form;

public interface IClientViewProxy {

    void addAction(String action, Object param);
}
