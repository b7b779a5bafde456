/*
 * Stand-in for the host platform's API (not the platform): who is asking, in which language. One
 * context for the whole process, of user 1 in organization 100000.
 */
package kd.bos.context;

import kd.bos.lang.Lang;

public final class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private final long currUserId = 1L;
    private final long orgId = 100000L;
    private Lang lang = Lang.zh_CN;
    private String clientFullContextPath;

    private RequestContext() {
    }

    public static RequestContext get() {
        return CURRENT;
    }

    /** The context of this request: the one context. */
    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public Lang getLang() {
        return lang;
    }

    /** The host (or a test acting as it) sets the user's language. */
    public void setLang(Lang lang) {
        this.lang = lang;
    }

    /** The client's address of the platform (e.g. "http://host/ierp/"); none unless the host sets it. */
    public String getClientFullContextPath() {
        return clientFullContextPath;
    }

    public void setClientFullContextPath(String clientFullContextPath) {
        this.clientFullContextPath = clientFullContextPath;
    }
}
