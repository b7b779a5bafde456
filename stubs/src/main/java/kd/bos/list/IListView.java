/*
 * Stand-in for the host platform's API (not the platform): a shown list.
 */
package kd.bos.list;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    /** The pk of the row the user's cursor is on. */
    Object getFocusRowPkId();

    /** The bill form whose rows the list shows. */
    String getBillFormId();

    /** The model of the list: its entity's. */
    IDataModel getListModel();

    /** The list as a list with a tree beside it. */
    ITreeListView getTreeListView();
}
