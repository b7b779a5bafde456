/*
 * Stand-in for the host platform's API (not the platform): what an organization tree shows: the tree under the
 * organization of this id (0: the whole tree) in the view of this number, frozen organizations or not, and the
 * filters of the organizations in range (with whether the root is built in that range). The marking of frozen and
 * the showing of disabled organizations are kept, not used by the stand-in (its organizations have no such states).
 */
package kd.bos.org.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class OrgTreeParam {

    private long id;
    private String orgViewNumber;
    private boolean markFreeze;
    private boolean includeFreeze;
    private boolean includeDisable;
    private final List<QFilter> customFilterList = new ArrayList<>();
    private boolean buildRootNodeInRange;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getOrgViewNumber() {
        return orgViewNumber;
    }

    public void setOrgViewNumber(String orgViewNumber) {
        this.orgViewNumber = orgViewNumber;
    }

    public void setMarkFreeze(boolean markFreeze) {
        this.markFreeze = markFreeze;
    }

    public boolean isIncludeFreeze() {
        return includeFreeze;
    }

    public void setIncludeFreeze(boolean includeFreeze) {
        this.includeFreeze = includeFreeze;
    }

    public void setIncludeDisable(boolean includeDisable) {
        this.includeDisable = includeDisable;
    }

    /** The filters of the organizations in range (on bos_org), to which callers add. */
    public List<QFilter> getCustomFilterList() {
        return customFilterList;
    }

    public boolean isBuildRootNodeInRange() {
        return buildRootNodeInRange;
    }

    public void setBuildRootNodeInRange(boolean buildRootNodeInRange) {
        this.buildRootNodeInRange = buildRootNodeInRange;
    }
}
