/*
 * Holds an authorization result for structure projects: an all-structures flag, plus a list of
 * granted structure project ids that starts empty.
 */
package kd.hr.hbp.common.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 有权结构方案结果
 *
 */
public class AuthorizedStructResult {

    /**
     * 是否拥有全部结构方案权限
     */
    private boolean hasAllStruct;

    /**
     * 有权的结构方案ID
     */
    private List<Long> authorizedStructs = new ArrayList<>();

    public boolean isHasAllStruct() {
        return hasAllStruct;
    }

    public void setHasAllStruct(boolean hasAllStruct) {
        this.hasAllStruct = hasAllStruct;
    }

    /**
     * Returns the live list, so adding to it changes this result.
     */
    public List<Long> getAuthorizedStructs() {
        return authorizedStructs;
    }

    public void setAuthorizedStructs(List<Long> authorizedStructs) {
        this.authorizedStructs = authorizedStructs;
    }
}
