/*
 * Stand-in for the host platform's API (not the platform): the list asks its plug-ins whether it may sum its columns
 * the custom way; unset, it may not.
 */
package kd.bos.list.events;

import java.util.EventObject;

public class EnableCustomSumEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private Boolean enableCustomSum;

    public EnableCustomSumEvent(Object source) {
        super(source);
    }

    public Boolean getEnableCustomSum() {
        return enableCustomSum;
    }

    public void setEnableCustomSum(Boolean enableCustomSum) {
        this.enableCustomSum = enableCustomSum;
    }
}
