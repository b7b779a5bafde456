/*
 * Keeps custom controls on a form in step with the form's operation status. When data is bound,
 * the status comes from the show parameter; after submit, unsubmit, audit or unaudit it is worked
 * out again from the bill status field. Each time, the control tree is searched once (later calls
 * rebuild the lists from keys held in the page cache). Controls implementing IHRCustomControl get
 * the numeric status pushed to them, and plain CustomControls get "VIEW" or "EDIT" data depending
 * on whether their lock setting covers that status.
 */
package kd.hr.hbp.formplugin.web;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.hr.customcontrol.HRCustomControlConstants;
import kd.bos.ext.hr.customcontrol.IHRCustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

/**
 * 自定义控件初始化及注入
 *
 */
@ExcludeFromJacocoGeneratedReport
public final class HRCustomControlPlugin extends AbstractBasePlugIn {


    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // For bills the bill status is used rather than the generic form status, because
        // BillShowParameter carries a bill-specific operation status.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter instanceof BillShowParameter) {
            BillShowParameter parameter = (BillShowParameter) formShowParameter;
            this.updateCustomControlStatus(parameter.getBillStatus().getValue());
        } else {
            this.updateCustomControlStatus(formShowParameter.getStatus().getValue());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        // Only these four operations change the bill status field, so only they trigger a
        // recalculation; other operations leave the controls as they are.
        if ("submit".equals(operateKey) || "unsubmit".equals(operateKey)
                || "audit".equals(operateKey) || "unaudit".equals(operateKey)) {
            updateCustomControlStatus();
        }
    }

    /**
     * 自定义控件状态
     *
     * @param status 表单状态
     */
    private void updateCustomControlStatus(int status) {
        List<IHRCustomControl> iHRCustomControlList = Lists.newArrayListWithCapacity(8);
        List<CustomControl> customControlList = Lists.newArrayListWithCapacity(8);
        // Fills both lists in place: IHRCustomControl implementations go to the first list and
        // other CustomControls to the second.
        this.handleCustomControl(iHRCustomControlList, customControlList);

        if (!iHRCustomControlList.isEmpty()) {
            // 注入表单状态
            setFromStatus(iHRCustomControlList, status);
        }
        if (!customControlList.isEmpty()) {
            // 未实现IHRCustomControl的自定义控件：当前状态在锁定状态内时data设置为VIEW，否则设置为EDIT
            customControlList.forEach(customControl -> {
                // For example, if status is EDIT and the control's lock string contains LOCK_EDIT,
                // the control gets "VIEW"; with an empty lock it always gets "EDIT".
                if (this.isLock(status, customControl.getLock())) {
                    customControl.setData("VIEW");
                } else {
                    customControl.setData("EDIT");
                }
            });
        }

    }

    /**
     * 需要锁定的状态
     *
     * @param status 状态
     * @param lock   需要锁定的状态
     * @return 是否锁定
     */
    public boolean isLock(int status, String lock) {
        // A control with no lock setting is never locked, whatever the status.
        if (StringUtils.isEmpty(lock)) {
            return false;
        }
        // Locked only when the lock string contains the token for the current status; statuses
        // other than these five are never locked.
        return BillOperationStatus.ADDNEW.getValue() == status && lock.contains(HRCustomControlConstants.LOCK_NEW)
                || BillOperationStatus.EDIT.getValue() == status && lock.contains(HRCustomControlConstants.LOCK_EDIT)
                || BillOperationStatus.VIEW.getValue() == status && lock.contains(HRCustomControlConstants.LOCK_VIEW)
                || BillOperationStatus.SUBMIT.getValue() == status && lock.contains(HRCustomControlConstants.LOCK_SUBMIT)
                || BillOperationStatus.AUDIT.getValue() == status && lock.contains(HRCustomControlConstants.LOCK_AUDIT);
    }

    /**
     * 自定义控件初始化
     */
    @ExcludeFromJacocoGeneratedReport
    public void updateCustomControlStatus() {
        // 单据来源才可用
        MainEntityType mainEntityType = this.getModel().getDataEntityType();
        // Non-bill entities, and bills without a status field in the model, are skipped, because
        // the status is derived from that field.
        if (mainEntityType instanceof BillEntityType) {
            String billStatus = ((BillEntityType) mainEntityType).getBillStatus();
            if (StringUtils.isBlank(billStatus) || this.getModel().getProperty(billStatus) == null) {
                return;
            }

            BillOperationStatus curOptStatus = null;
            // View mode takes priority over the field value, so a viewed draft still counts as
            // VIEW.
            if (this.getView().getFormShowParameter().getStatus() == OperationStatus.VIEW) {
                curOptStatus = BillOperationStatus.VIEW;
            } else {
                String value = (String) this.getModel().getValue(billStatus);
                // A draft ("A") counts as EDIT if it was loaded from the database and as ADDNEW if
                // it is new; "B" is treated as SUBMIT and "C" as AUDIT.
                if ("A".equals(value)) {
                    boolean bFromDb = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
                    if (bFromDb) {
                        curOptStatus = BillOperationStatus.EDIT;
                    } else {
                        curOptStatus = BillOperationStatus.ADDNEW;
                    }
                } else if ("B".equals(value)) {
                    curOptStatus = BillOperationStatus.SUBMIT;
                } else if ("C".equals(value)) {
                    curOptStatus = BillOperationStatus.AUDIT;
                }
            }
            // Any other field value leaves curOptStatus null, and the controls keep their previous
            // state.
            if(curOptStatus != null){
                updateCustomControlStatus(curOptStatus.getValue());
            }
        }
    }

    private void handleCustomControl(List<IHRCustomControl> iHRCustomControlList, List<CustomControl> customControlList) {
        String iHRCustomControlKeyJson = this.getView().getPageCache().get("iHRCustomControlKeyList");
        String customControlKeyJson = this.getView().getPageCache().get("customControlKeyList");
        // Presence of the first cache entry decides both paths; the two entries are always written
        // together in the branch below.
        if (StringUtils.isEmpty(iHRCustomControlKeyJson)) {
            FormRoot formRoot = (FormRoot) this.getView().getRootControl();
            List<Control> children = formRoot.getItems();
            for (Control control : children) {
                this.getAllCustomControl(control, iHRCustomControlList, customControlList);
            }

            // 缓存控件key，后续请求按key从视图取回控件
            List<String> iHRCustomControlKeyList = iHRCustomControlList.stream().map(item -> ((Control) item).getKey()).collect(Collectors.toList());
            this.getView().getPageCache().put("iHRCustomControlKeyList", SerializationUtils.toJsonString(iHRCustomControlKeyList));

            List<String> customControlKeyList = customControlList.stream().map(item -> item.getKey()).collect(Collectors.toList());
            this.getView().getPageCache().put("customControlKeyList", SerializationUtils.toJsonString(customControlKeyList));

        } else {
            // Later requests skip the tree walk and look up each cached key on the view, casting
            // back to the type it was stored under.
            List<String> iHRCustomControlKeyList = SerializationUtils.fromJsonStringToList(iHRCustomControlKeyJson, String.class);
            iHRCustomControlList.addAll(iHRCustomControlKeyList.stream().map(key -> (IHRCustomControl) this.getView().getControl(key)).collect(Collectors.toList()));
            List<String> customControlKeyList = SerializationUtils.fromJsonStringToList(customControlKeyJson, String.class);
            customControlList.addAll(customControlKeyList.stream().map(key -> (CustomControl) this.getView().getControl(key)).collect(Collectors.toList()));
        }
    }

    /**
     * 获取当前所有自定义控件，包含自定义控件，并根据接口区分
     *
     * @param control               控件
     * @param iHRCustomControlList  iHRcontrol接口集合
     * @param originCustomCtrlsList customControl集合
     */
    private void getAllCustomControl(Control control, List<IHRCustomControl> iHRCustomControlList, List<CustomControl> originCustomCtrlsList) {
        // Depth-first walk: containers are opened and never classified themselves, and only leaf
        // controls go into a list.
        if (control instanceof Container) {
            List<Control> children = ((Container) control).getItems();
            for (Control children1 : children) {
                this.getAllCustomControl(children1, iHRCustomControlList, originCustomCtrlsList);
            }
        } else {
            // IHRCustomControl is checked first, so a control that is both kinds goes only into
            // the interface list and gets the status rather than VIEW/EDIT data.
            if (control instanceof IHRCustomControl) {
                iHRCustomControlList.add((IHRCustomControl) control);
            } else if (control instanceof CustomControl) {
                originCustomCtrlsList.add((CustomControl) control);
            }
        }
    }

    /**
     * 接口设置状态信息
     *
     * @param iHRCustomControlList iHRcontrol接口集合
     * @param operationStatus      状态
     */
    private void setFromStatus(List<IHRCustomControl> iHRCustomControlList, int operationStatus) {
        // The same status value is passed to every control in the list.
        iHRCustomControlList.forEach(ihrCustomControl -> ihrCustomControl.setFormStatus(operationStatus));
    }


}
