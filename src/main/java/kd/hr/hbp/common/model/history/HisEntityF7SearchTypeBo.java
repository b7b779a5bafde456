package kd.hr.hbp.common.model.history;

import java.util.List;

/**
 * 实体各历史模型基础资料字段的列表搜索方式，以JSON存在列表页面缓存searchTypeBo中
 *
 */
public class HisEntityF7SearchTypeBo {

    /**
     * 各字段的搜索方式
     */
    private List<HisFieldF7SearchTypeBo> hisFieldF7SearchTypeBoList;

    public List<HisFieldF7SearchTypeBo> getHisFieldF7SearchTypeBoList() {
        return hisFieldF7SearchTypeBoList;
    }

    public void setHisFieldF7SearchTypeBoList(List<HisFieldF7SearchTypeBo> hisFieldF7SearchTypeBoList) {
        this.hisFieldF7SearchTypeBoList = hisFieldF7SearchTypeBoList;
    }
}
