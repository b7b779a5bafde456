/*
 * Stand-in for the host platform's API (not the platform): who is asking, in which language. One
 * context for the whole process; a host driver or test sets the user.
 */
package kd.bos.context;

public final class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId = 1L;
    private String lang = "zh_CN";

    private RequestContext() {
    }

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getLang() {
        return lang;
    }
}
