/*
 * Stand-in for the host platform's API (not the platform): a shown list.
 */
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {
}
