/*
 * Fills the current form from a stored record of the same entity. This happens when the page is a
 * change page or a copy-version page. copyData picks the source id, loads the record and calls
 * setAllField. setAllField assigns the header fields, skipping system and version fields, then
 * fills entry rows, and each entry row fills its sub-entry rows. Multi-basedata values are rebuilt
 * as new collections, and attachment-type ones go through the attachment service. After the
 * fields, the attachment panels are copied. setBoIdForNewHisVersionPage separately links a
 * new-version page to its business object without flagging that link as a user change.
 */
package kd.hr.hbp.formplugin.web.history.form.processor;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.service.attachment.AttachmentServiceImpl;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 复制处理器
 *
 */
@SdkInternal
public class HisModelCopyProcessor extends HisModelBaseProcessor {
    /**
     * Attachment helper used in two places: copyData calls it after the fields are set, and
     * copyNewMulBaseData uses it to tell whether a multi-basedata type is an attachment field.
     */
    private final HisModelAttachProcessor attachProcessor;
    public HisModelCopyProcessor(AbstractBasePlugIn plugIn) {
        super(plugIn);
        this.attachProcessor = new HisModelAttachProcessor(plugIn);
    }

    /**
     * 待生效复制数据
     */
    public void copyData() {
        // The source id depends on the page kind. A change page copies from its own business
        // object id, and a copy-version page from the "id" custom parameter. Any other page, or a
        // zero or empty id, leaves the form untouched.
        HisPageEnum hisPage = getHisPage();
        long copyId;
        if(hisPage == HisPageEnum.CHANGE_PAGE){
            copyId = getBoId();
            if (copyId == 0) {
                return;
            }
        } else if (hisPage == HisPageEnum.COPY_VERSION_PAGE) {
            String idStr = (String)this.getView().getFormShowParameter().getCustomParam("id");
            if (HRStringUtils.isEmpty(idStr)) {
                return;
            }
            // A non-numeric parameter makes Long.parseLong throw NumberFormatException, which
            // propagates out of copyData.
            copyId = Long.parseLong(idStr);
        } else {
            return;
        }

        // 1. 复制单据数据
        HRBaseServiceHelper helper = new HRBaseServiceHelper(this.getEntityNumber());
        // If no record has that id, loadSingle yields null and neither fields nor attachments are
        // copied.
        DynamicObject boDy = helper.loadSingle(copyId);
        if (boDy != null) {
            // The new set is empty, so only the fixed exclusions inside setAllField apply.
            setAllField(boDy, Sets.newHashSetWithExpectedSize(1),hisPage == HisPageEnum.COPY_VERSION_PAGE );
            // 2. 复制附件数据
            attachProcessor.copyAttachmentsToCurrentPage(copyId);
        }
    }
    /**
     * 新增版本页面设置boid，且不标记为业务变更
     */
    public void setBoIdForNewHisVersionPage(){
        HisPageEnum hisPage = getHisPage();
        // Only the new-version page gets a boid here, and a zero business object id is skipped.
        if (hisPage != HisPageEnum.NEW_VERSION_PAGE) {
            return;
        }
        Long boId = getBoId();
        if (boId == 0) {
            return;
        }
        this.getModel().setValue("boid", boId);
        // setValue marks boid as business-changed. Clearing that flag on the property's ordinal
        // keeps the value but stops this system-filled link from counting as a user edit.
        this.getModel().getDataEntity().getDataEntityState().GetDirtyProperties().stream().filter((prop)->{
            return HRStringUtils.equals(prop.getName(), "boid");
        }).findFirst().ifPresent((prop)->{
            this.getModel().getDataEntity().getDataEntityState().setBizChanged(prop.getOrdinal(),false);});
    }


    /**
     * 通过单据数据对面面数据进行赋值，单据中有的字段，页面也必然有
     * @param dataDy 单据数据
     */
    private void setAllField(DynamicObject dataDy, Set<String> ignoreFields,boolean isCopy) {
        // A null ignore set is treated as empty, so the contains check below always has a set to
        // test.
        if (ignoreFields == null) {
            ignoreFields = Collections.emptySet();
        }
        // Loops over the form's own properties and reads each by name from dataDy, so the source
        // entity must carry every property the form has.
        DataEntityPropertyCollection collection = this.getModel().getDataEntityType().getProperties();
        List<EntryProp> entryPropList = Lists.newArrayListWithCapacity(16);
        for (IDataEntityProperty property : collection) {
            String propertyName = property.getName();
            // id,主版本的id, 单据状态，变动说明等字段，名称不允许赋值！
            boolean paramCheck = !HRStringUtils.equals(propertyName, "id")
                && !HRStringUtils.equals(propertyName, "masterid")
                && !HRStringUtils.equals(propertyName, "datastatus")
                && !HRStringUtils.equals(propertyName, "changedescription")
                && !HRStringUtils.equals(propertyName, "hisversion")
                && !HRStringUtils.equals(propertyName, "sourcevid")
                && !HRStringUtils.equals(propertyName, "firstbsed")
                && !HRStringUtils.equals(propertyName, "iscurrentversion")
                && !HRStringUtils.equals(propertyName, "createtime")
                && !HRStringUtils.equals(propertyName, "creator")
                && !HRStringUtils.equals(propertyName, "modifier")
                && !HRStringUtils.equals(propertyName, "modifytime")
                && !HRStringUtils.equals(propertyName, "status")
                && !HRStringUtils.equals(propertyName, "multilanguagetext")
                && !propertyName.endsWith("_id")
                && !ignoreFields.contains(propertyName);
            // A property is skipped, keeping the form's own value, if it is a listed system or
            // version field, if its name ends in _id, or if it is in ignoreFields.
            if (!paramCheck) {
                continue;
            }
            if (property instanceof EntryProp) { // 分录延后赋值：先基础字段，再分录字段，最后二级分录字段。
                // Entries are only collected here and filled after every header field has been
                // assigned.
                entryPropList.add((EntryProp)property);
            } else if (property instanceof ItemClassProp) {
                String typePropName = ((ItemClassProp) property).getTypePropName();
                // The type field is set before the item-class field so the item-class value is
                // assigned after its type is already in place.
                this.getModel().setValue(typePropName, dataDy.get(typePropName));
                this.getModel().setValue(propertyName, dataDy.get(propertyName)); // 先赋值类型字段，再赋值分类字段
            } else {
                Object propVal = dataDy.get(propertyName);
                // Multi-basedata values are rebuilt as new collections and set straight on the
                // data entity, so the form never shares element objects with the loaded record.
                if (propVal instanceof MulBasedataDynamicObjectCollection) {
                    MulBasedataDynamicObjectCollection newMulBaseData = copyNewMulBaseData((MulBasedataDynamicObjectCollection)propVal,this.getView().getPageId());
                    this.getModel().getDataEntity().set(propertyName,newMulBaseData);
                } else {
                    this.getModel().setValue(propertyName, propVal);
                }
            }
        }
        // Runs after the loop, so entry rows are filled only once all header fields are set.
        this.setValueForEntry(dataDy, entryPropList);
    }

    /**
     * 通过分录数据对页面进行赋值
     * @param dataDy 单据对象
     * @param entryPropList 分录属性列表
     */
    private void setValueForEntry(DynamicObject dataDy, List<EntryProp> entryPropList) {
        entryPropList.forEach(entry ->{
            String entryNum = entry.getName();
            DataEntityPropertyCollection entryFields = entry.getDynamicCollectionItemPropertyType().getProperties();
            DynamicObjectCollection currentEntryCol = dataDy.getDynamicObjectCollection(entry);
            // Example: the source has 5 rows and the entry starts with 1 default row, so 4 rows
            // are created. If the source has no more rows than the defaults, nothing is created.
            int createRowCount = currentEntryCol.size() - entry.getDefaultRows(); // 页面分录已有默认行，只创建差值行数
            if (createRowCount > 0) {
                this.getModel().batchCreateNewEntryRow(entryNum, createRowCount);
            }
            // Rows are matched by index: source row i fills form row i of this collection.
            DynamicObjectCollection newDynamicObjectCollection = (DynamicObjectCollection)this.getModel().getValue(entryNum);
            // After its fields are copied, every row is marked business-changed with flag array
            // {1L}, so it counts as modified data rather than an untouched default row.
            for (int i = 0; i < currentEntryCol.size(); i ++) {
                DynamicObject dyRow = currentEntryCol.get(i);
                DynamicObject dyNewRow = newDynamicObjectCollection.get(i);
                if (dyRow == null || dyNewRow == null) {
                    continue;
                }
                for (IDataEntityProperty entryField : entryFields) {
                    String entryFieldNum = entryField.getName();
                    // Row identity fields (id, seq, masterid) and multilanguagetext are skipped so
                    // the form rows keep their own keys and order.
                    if (HRStringUtils.equals("id", entryFieldNum)
                        || HRStringUtils.equals("seq", entryFieldNum)
                        || HRStringUtils.equals("masterid", entryFieldNum)
                        || HRStringUtils.equals("multilanguagetext", entryFieldNum)) {
                        continue;
                    }

                    Object value = dyRow.get(entryField);
                    // Null source values are skipped, leaving the form row's default value in
                    // place.
                    if (value == null) {
                        continue;
                    }
                    if (value instanceof MulBasedataDynamicObjectCollection) {
                        MulBasedataDynamicObjectCollection newMulBaseData = this.copyNewMulBaseData((MulBasedataDynamicObjectCollection)value,this.getView().getPageId());
                        dyNewRow.set(entryFieldNum,newMulBaseData);
                    } else if (entryField instanceof SubEntryProp) {
                        // Sub-entries are filled through the form model for the same row index i.
                        this.setValueForSubEntry(currentEntryCol, entryField, i, dyNewRow);
                    } else {
                        dyNewRow.set(entryFieldNum, dyRow.get(entryFieldNum));
                    }
                }
                getModel().getEntryEntity(entryNum).get(i).getDataEntityState().setBizChanged(true);
                getModel().getEntryEntity(entryNum).get(i).getDataEntityState().setBizChangeFlags(new long[]{1L});

            }
            // Writes the filled collection back through the model once every row of this entry is
            // done.
            this.getModel().setValue(entryNum,newDynamicObjectCollection);
        });
    }
    // 为二级分录设置值
    private void setValueForSubEntry(DynamicObjectCollection currentEntryCol, IDataEntityProperty entryField, int index, DynamicObject dyNewRow) {
        String entryFieldNum = entryField.getName();
        // Takes the form's sub-entry collection under parent row index and clears it, so the copy
        // replaces any default sub-rows instead of appending to them.
        DynamicObjectCollection subCol = (DynamicObjectCollection)this.getModel().getValue(entryFieldNum,index);
        subCol.clear();
        DynamicObject currentRow = currentEntryCol.get(index);
        // Each source sub-row becomes a new row marked business-changed. It is then filled
        // property by property with the same exclusions and null skipping as the parent entry.
        currentRow.getDynamicObjectCollection(entryFieldNum).forEach(dy ->{
            DataEntityPropertyCollection properties = dy.getDynamicObjectType().getProperties();
            DynamicObject subEntryObj = subCol.addNew();
            subEntryObj.getDataEntityState().setBizChanged(true);
            subEntryObj.getDataEntityState().setBizChangeFlags(new long[]{1L});
            properties.forEach(prop ->{
               if (HRStringUtils.equals("id", prop.getName())
                   || HRStringUtils.equals("seq", prop.getName())
                   || HRStringUtils.equals("masterid", prop.getName())
                   || HRStringUtils.equals("multilanguagetext", prop.getName())) {
                   return;
               }
                Object value = dy.get(prop.getName());
                if(value == null ){
                    return;
                }
                if(value instanceof MulBasedataDynamicObjectCollection){
                    // Nested multi-basedata gets its own new collection, as at the other levels.
                    MulBasedataDynamicObjectCollection newMulBaseData = this.copyNewMulBaseData((MulBasedataDynamicObjectCollection)value,this.getView().getPageId());
                    subEntryObj.set(prop.getName(),newMulBaseData);
                }else {
                    subEntryObj.set(prop.getName(), value);
                }

            });
        });
        // Puts the rebuilt sub-entry collection on the parent row under the sub-entry's name.
        dyNewRow.set(entryField.getName(), subCol);
    }

    /**
     * Builds an empty collection with the same type and parent. Attachment fields with a non-empty
     * page id are copied by AttachmentServiceImpl.copyAttachmentField for that page. Otherwise
     * each element is copied into a new element with HRDynamicObjectUtils.copy. An empty pageId
     * therefore forces the plain element copy even for attachment fields.
     */
    public MulBasedataDynamicObjectCollection copyNewMulBaseData(MulBasedataDynamicObjectCollection mulBaseData,String pageId) {
        DynamicObjectType dynamicObjectType = mulBaseData.getDynamicObjectType();
        MulBasedataDynamicObjectCollection newMulBaseData = new MulBasedataDynamicObjectCollection(mulBaseData.getDynamicObjectType(), mulBaseData.getParent());
        if(attachProcessor.isAttachField(dynamicObjectType)&& StringUtils.isNotEmpty(pageId)){
            AttachmentServiceImpl attachmentService = new AttachmentServiceImpl();
            attachmentService.copyAttachmentField(mulBaseData,newMulBaseData,pageId);
        }else {
            mulBaseData.forEach(mulBaseDatum -> {
                DynamicObject newMulBasedataNum = newMulBaseData.addNew();
                HRDynamicObjectUtils.copy(mulBaseDatum, newMulBasedataNum);
            });
        }
        return newMulBaseData;
    }
}
