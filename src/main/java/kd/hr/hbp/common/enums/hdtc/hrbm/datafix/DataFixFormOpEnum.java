/*
 * Lists six toolbar operations on the data-fix list. Each holds an operation key, a button key,
 * default Chinese name text and the resource id used to localize that name.
 */
package kd.hr.hbp.common.enums.hdtc.hrbm.datafix;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * 数据修复列表页面的操作：操作标识、按钮标识、名称
 *
 */
public enum DataFixFormOpEnum {

    /**
     * 引出修复数据
     */
    EXPORT_DF_DATA("exportdfdata", "btn_exportdfdata", "引出修复数据", "DataFixFormOpEnum_0"),

    /**
     * 引出记录
     */
    EXPORT_DETAILS("exportdetails", "btn_exportdetails", "引出记录", "DataFixFormOpEnum_1"),

    /**
     * 引入修复数据
     */
    IMPORT_DATA_DF("importdatadf", "btn_importdatadf", "引入修复数据", "DataFixFormOpEnum_2"),

    /**
     * 引入记录
     */
    IMPORT_DETAILS("importdetails", "btn_importdetails", "引入记录", "DataFixFormOpEnum_3"),

    /**
     * 批量修复
     */
    BATCH_DF("batchdf", "btn_batchdf", "批量修复", "DataFixFormOpEnum_4"),

    /**
     * 查看修复任务
     */
    VIEW_TASK("viewtask", "btn_viewtask", "查看修复任务", "DataFixFormOpEnum_5");

    private final String opKey;

    private final String btnKey;

    private final String name;

    private final String nameId;

    /**
     * The name and its resource id are kept apart so that the text can be resolved at call time
     * instead of when the enum is loaded.
     */
    DataFixFormOpEnum(String opKey, String btnKey, String name, String nameId) {
        this.opKey = opKey;
        this.btnKey = btnKey;
        this.name = name;
        this.nameId = nameId;
    }

    public String getOpKey() {
        return opKey;
    }

    public String getBtnKey() {
        return btnKey;
    }

    /**
     * 操作名称（多语言）
     */
    public LocaleString getName() {
        // The name is resolved through ResManager.loadKDString in the "hrmp-hbp-common" resource
        // project, with the stored Chinese text as the default. A new LocaleString is made on each
        // call.
        return new LocaleString(ResManager.loadKDString(name, nameId, "hrmp-hbp-common"));
    }
}
