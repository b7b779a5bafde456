/*
 * A serializable bean that carries imported data-fix rows to the data-fix service. It holds the
 * scene id, the bill objects, the set of updated column names, the import file URLs and the batch
 * number.
 */
package kd.hr.hbp.common.model.hdtc.hrbm.datafix;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据修复微服务参数：导入的修复数据交给数据修复服务保存
 *
 */
public class DataFixMServiceBo implements Serializable {

    /**
     * A fixed version id keeps serialized instances compatible while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 修复场景id
     */
    private Long sceneId;

    /**
     * 修复的单据数据
     */
    private List<DynamicObject> billObjList;

    /**
     * 更新的字段
     */
    private Set<String> updateColSet;

    /**
     * 导入文件地址
     */
    private Set<String> allUrlSet;

    /**
     * 导入批次号
     */
    private String batchNumber;

    /**
     * A boxed Long, so it is null until set.
     */
    public Long getSceneId() {
        return sceneId;
    }

    public void setSceneId(Long sceneId) {
        this.sceneId = sceneId;
    }

    /**
     * The collections have no defaults and are null until set. Getters and setters share the
     * caller's reference, with no copy.
     */
    public List<DynamicObject> getBillObjList() {
        return billObjList;
    }

    public void setBillObjList(List<DynamicObject> billObjList) {
        this.billObjList = billObjList;
    }

    public Set<String> getUpdateColSet() {
        return updateColSet;
    }

    public void setUpdateColSet(Set<String> updateColSet) {
        this.updateColSet = updateColSet;
    }

    public Set<String> getAllUrlSet() {
        return allUrlSet;
    }

    public void setAllUrlSet(Set<String> allUrlSet) {
        this.allUrlSet = allUrlSet;
    }

    public String getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(String batchNumber) {
        this.batchNumber = batchNumber;
    }
}
