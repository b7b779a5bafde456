/*
 * Stand-in for the host platform's API (not the platform): an operation of a form, by key, with
 * its name and the option handed to its work.
 */
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractOperate {

    private final String operateKey;
    private final LocaleString operateName;
    private final OperateOption option = OperateOption.create();
    private final Map<String, Object> parameter = new HashMap<>();

    protected AbstractOperate(String operateKey, LocaleString operateName) {
        this.operateKey = operateKey;
        this.operateName = operateName;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public LocaleString getOperateName() {
        return operateName;
    }

    public OperateOption getOption() {
        return option;
    }

    /** The operation's parameters, which plug-ins may add to. */
    public Map<String, Object> getParameter() {
        return parameter;
    }
}
