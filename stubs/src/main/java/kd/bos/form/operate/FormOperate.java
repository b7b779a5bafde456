/*
 * Stand-in for the host platform's API (not the platform): an operation a form runs, with the option handed to its work.
 */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {

    private final OperateOption option = OperateOption.create();

    public FormOperate(String operateKey) {
        super(operateKey);
    }

    public OperateOption getOption() {
        return option;
    }
}
