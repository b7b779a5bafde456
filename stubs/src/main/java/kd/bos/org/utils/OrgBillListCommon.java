/*
 * Stand-in for the host platform's API (not the platform): settings of lists of organizations.
 */
package kd.bos.org.utils;

import kd.bos.entity.datamodel.IDataModel;

public class OrgBillListCommon {

    /** The field of a list's model in which the user asks to see frozen (disabled) organizations too. */
    public static final String INCLUDE_FREEZE = "isincludefreeze";

    private OrgBillListCommon() {
    }

    /** Whether the list shows frozen organizations too: its model's field isincludefreeze; false for a model without it. */
    public static boolean isIncludeFreeze(IDataModel model) {
        return model.getDataEntity().containsProperty(INCLUDE_FREEZE) && model.getDataEntity().getBoolean(INCLUDE_FREEZE);
    }
}
