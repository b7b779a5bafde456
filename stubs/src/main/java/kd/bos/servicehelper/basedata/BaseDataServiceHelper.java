/*
 * Stand-in for the host platform's API (not the platform): base data: whether an entity's rows are controlled by organizations (its metadata's "baseDataCtrl").
 */
package kd.bos.servicehelper.basedata;

import kd.bos.metadata.MetadataJson;

public final class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    public static Boolean checkBaseDataCtrl(String entityId) {
        return MetadataJson.get(entityId).getBooleanValue("baseDataCtrl");
    }
}
