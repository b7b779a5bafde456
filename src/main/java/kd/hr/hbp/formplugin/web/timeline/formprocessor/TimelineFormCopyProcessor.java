/*
 * Fills a new timeline form from an existing record named by the "copyDataId" custom parameter.
 * setCopyData loads that record for the current entity, passes it to setAllField, then copies its
 * attachments through the attachment processor. setAllField walks the model's top-level
 * properties, skipping identity, audit, multilanguage, "_id" and caller-ignored fields, and
 * optionally non-copyable ones. It writes plain values to the model and collects entry properties,
 * which setValueForEntry fills only after all header fields are set. Entry and subentry rows are
 * filled field by field, every multi-basedata value is rebuilt by copyNewMulBaseData, and copied
 * rows are flagged as business-changed.
 */
package kd.hr.hbp.formplugin.web.timeline.formprocessor;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.service.attachment.AttachmentServiceImpl;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.timeline.TimelineTplFormEdit;
import kd.sdk.annotation.SdkInternal;

/**
 * 复制数据处理器
 */
@SdkInternal
public class TimelineFormCopyProcessor extends TimelineFormCommonProcessor {

    /**
     * Built from the same plugin; used both to copy the whole record's attachments and to tell
     * whether a multi-basedata type is an attachment field in copyNewMulBaseData.
     */
    private final TimelineAttachmentProcessor attachmentProcessor;

    public TimelineFormCopyProcessor(TimelineTplFormEdit plugin) {
        super(plugin);
        this.attachmentProcessor = new TimelineAttachmentProcessor(plugin);
    }

    /**
     * Copies attachments only, with no field values, for callers that already hold the source id.
     */
    public void copyAttachments(String entityNumber, long sourceDataId) {
        this.attachmentProcessor.copyAttachments(entityNumber, sourceDataId);
    }

    /**
     * Does nothing when the parameter is absent or empty; a non-numeric value makes Long.parseLong
     * throw. The record is loaded with the current model's entity name, so the source must be the
     * same entity, and if no record is found nothing is copied.
     */
    public void setCopyData() {
        String copyDataIdStr = (String) getView().getFormShowParameter().getCustomParam("copyDataId");
        if (HRStringUtils.isEmpty(copyDataIdStr)) {
            return;
        }
        long copyDataId = Long.parseLong(copyDataIdStr);
        String entityNumber = getModel().getDataEntity().getDataEntityType().getName();
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        DynamicObject copyDy = helper.loadSingle(Long.valueOf(copyDataId));
        if (copyDy != null) {
            // Left empty, so only the fixed skip list and the copyable flag decide which fields
            // are taken.
            Set<String> ignoreFields = Sets.newHashSetWithExpectedSize(16);
            setAllField(copyDy, ignoreFields, true);
            // Runs after the field values are set, and only when the source record exists.
            this.attachmentProcessor.copyAttachments(entityNumber, copyDataId);
        }
    }

    /**
     * Properties that are not field handles, such as entries, always count as copyable; field
     * handles report their own copyable setting.
     */
    private boolean isFieldCopyable(IDataEntityProperty prop) {
        if (prop instanceof IFieldHandle) {
            return ((IFieldHandle) prop).isCopyable();
        }
        return true;
    }

    /**
     * 将动态对象所有属性复制到模型
     */
    public void setAllField(DynamicObject dataDy, Set<String> ignoreFields, boolean judgeFieldCopy) {
        // The property list comes from the model's entity type, not the source record's, so each
        // name read from dataDy is one the form defines.
        DataEntityPropertyCollection collection = getModel().getDataEntityType().getProperties();
        List<EntryProp> entryPropList = Lists.newArrayListWithCapacity(16);
        for (IDataEntityProperty property : collection) {
            String propertyName = property.getName();
            // A field is skipped if it is id, an audit field or multilanguagetext, or if its name
            // ends with "_id" (e.g. "org_id"). It is also skipped if it is listed in ignoreFields,
            // or if judgeFieldCopy is true and the field is marked not copyable. With
            // judgeFieldCopy false, a non-copyable field is still copied.
            if (!HRStringUtils.equals(propertyName, "id")
                    && !HRStringUtils.equals(propertyName, "createtime")
                    && !HRStringUtils.equals(propertyName, "creator")
                    && !HRStringUtils.equals(propertyName, "modifier")
                    && !HRStringUtils.equals(propertyName, "modifytime")
                    && !HRStringUtils.equals(propertyName, "multilanguagetext")
                    && !propertyName.endsWith("_id")
                    && !ignoreFields.contains(propertyName)
                    && (!judgeFieldCopy || this.isFieldCopyable(property))) {
                // Entries are only collected here and filled after the loop, once every header
                // value is in place.
                if (property instanceof EntryProp) {
                    entryPropList.add((EntryProp) property);
                } else if (property instanceof ItemClassProp) {
                    // The type property is set before the item value so the value is read against
                    // the right type.
                    String typePropName = ((ItemClassProp) property).getTypePropName();
                    getModel().setValue(typePropName, dataDy.get(typePropName));
                    getModel().setValue(propertyName, dataDy.get(propertyName));
                } else {
                    Object propVal = dataDy.get(propertyName);
                    // A fresh collection is written straight into the data entity rather than
                    // through setValue, so the form does not hold the source record's collection
                    // object.
                    if (propVal instanceof MulBasedataDynamicObjectCollection) {
                        MulBasedataDynamicObjectCollection newMulBaseData = copyNewMulBaseData(
                                (MulBasedataDynamicObjectCollection) propVal, getView().getPageId());
                        getModel().getDataEntity().set(propertyName, newMulBaseData);
                    } else {
                        getModel().setValue(propertyName, propVal);
                    }
                }
            }
        }
        // Runs after the header loop, so entry filling sees the header values already in the
        // model.
        setValueForEntry(dataDy, entryPropList);
    }

    private void setValueForEntry(DynamicObject dataDy, List<EntryProp> entryPropList) {
        entryPropList.forEach(entry -> {
            String entryNum = entry.getName();
            DataEntityPropertyCollection entryFields = entry.getDynamicCollectionItemPropertyType().getProperties();
            DynamicObjectCollection currentEntryCol = dataDy.getDynamicObjectCollection(entry);
            // Extra rows needed beyond the default rows, assuming the model entry holds only its
            // default rows. Example: 5 source rows and 1 default row create 4 rows, giving indexes
            // 0 to 4. With fewer source rows than defaults, none are created and the surplus
            // default rows are left as they are.
            int createRowCount = currentEntryCol.size() - entry.getDefaultRows();
            if (createRowCount > 0) {
                getModel().batchCreateNewEntryRow(entryNum, createRowCount);
            }
            DynamicObjectCollection newDynamicObjectCollection = getModel().getEntryEntity(entryNum);
            // Source row i is copied onto model row i; the copy is skipped if either row is null.
            for (int i = 0; i < currentEntryCol.size(); ++i) {
                DynamicObject dyRow = currentEntryCol.get(i);
                DynamicObject dyNewRow = newDynamicObjectCollection.get(i);
                if (dyRow != null && dyNewRow != null) {
                    for (IDataEntityProperty entryField : entryFields) {
                        String entryFieldNum = entryField.getName();
                        // id and seq are skipped so the new rows keep their own identity and
                        // order.
                        if (!HRStringUtils.equals("id", entryFieldNum)
                                && !HRStringUtils.equals("seq", entryFieldNum)
                                && !HRStringUtils.equals("multilanguagetext", entryFieldNum)) {
                            Object value = dyRow.get(entryField);
                            // A null source value leaves whatever default the new row already has.
                            if (value == null) {
                                continue;
                            }
                            if (value instanceof MulBasedataDynamicObjectCollection) {
                                MulBasedataDynamicObjectCollection newMulBaseData = copyNewMulBaseData(
                                        (MulBasedataDynamicObjectCollection) value, getView().getPageId());
                                dyNewRow.set(entryFieldNum, newMulBaseData);
                            } else {
                                // A subentry value is a row collection, so it is rebuilt by
                                // setValueForSubEntry; continue keeps the source collection from
                                // being set directly onto the new row.
                                if (entryField instanceof SubEntryProp) {
                                    setValueForSubEntry(currentEntryCol, entryField, i, dyNewRow);
                                    continue;
                                }
                                dyNewRow.set(entryFieldNum, dyRow.get(entryFieldNum));
                            }
                        }
                    }
                    //将分录行的数据状态标记为已变更
                    getModel().getEntryEntity(entryNum).get(i).getDataEntityState().setBizChanged(true);
                    getModel().getEntryEntity(entryNum).get(i).getDataEntityState().setBizChangeFlags(new long[]{1L});
                }
            }
            // Pushes the filled entry collection back through setValue once all its rows are done.
            getModel().setValue(entryNum, newDynamicObjectCollection);
        });
    }

    /**
     * Takes the model's subentry collection for row index, empties it, and adds one new row per
     * source subentry row, marking each as business-changed. Each new row gets every non-null
     * field except id, seq and multilanguagetext, with multi-basedata values rebuilt. The filled
     * collection is then set onto the new entry row.
     */
    private void setValueForSubEntry(DynamicObjectCollection currentEntryCol, IDataEntityProperty entryField, int index, DynamicObject dyNewRow) {
        String entryFieldNum = entryField.getName();
        DynamicObjectCollection subCol = (DynamicObjectCollection) getModel().getValue(entryFieldNum, index);
        // Clearing first drops default subentry rows, so 2 source subrows leave exactly 2 rows in
        // the model.
        subCol.clear();
        currentEntryCol.get(index).getDynamicObjectCollection(entryFieldNum).forEach(dy -> {
            DataEntityPropertyCollection properties = dy.getDynamicObjectType().getProperties();
            DynamicObject subEntryObj = subCol.addNew();
            subEntryObj.getDataEntityState().setBizChanged(true);
            subEntryObj.getDataEntityState().setBizChangeFlags(new long[]{1L});
            properties.forEach(prop -> {
                if (!HRStringUtils.equals("id", prop.getName())
                        && !HRStringUtils.equals("seq", prop.getName())
                        && !HRStringUtils.equals("multilanguagetext", prop.getName())) {
                    Object value = dy.get(prop.getName());
                    if (value == null) {
                        // Returning from the lambda skips only this property, like continue in a
                        // loop.
                        return;
                    }
                    if (value instanceof MulBasedataDynamicObjectCollection) {
                        MulBasedataDynamicObjectCollection newMulBaseData = copyNewMulBaseData(
                                (MulBasedataDynamicObjectCollection) value, getView().getPageId());
                        subEntryObj.set(prop.getName(), newMulBaseData);
                    } else {
                        subEntryObj.set(prop.getName(), value);
                    }
                }
            });
        });
        dyNewRow.set(entryField.getName(), subCol);
    }

    /**
     * A null input gives null. Otherwise it builds a new collection with the source's type and
     * parent. For an attachment field with a non-empty page id, the attachment service copies the
     * items against that page. In every other case, including an attachment field with an empty
     * page id, each item is copied into a new row with HRDynamicObjectUtils.copy.
     */
    public MulBasedataDynamicObjectCollection copyNewMulBaseData(MulBasedataDynamicObjectCollection mulBaseData, String pageId) {
        if (mulBaseData == null) {
            return null;
        } else {
            DynamicObjectType dynamicObjectType = mulBaseData.getDynamicObjectType();
            MulBasedataDynamicObjectCollection newMulBaseData = new MulBasedataDynamicObjectCollection(mulBaseData.getDynamicObjectType(), mulBaseData.getParent());
            if (this.attachmentProcessor.isAttachField(dynamicObjectType) && StringUtils.isNotEmpty(pageId)) {
                AttachmentServiceImpl attachmentService = new AttachmentServiceImpl();
                attachmentService.copyAttachmentField(mulBaseData, newMulBaseData, pageId);
            } else {
                mulBaseData.forEach(mulBaseDatum -> {
                    DynamicObject newMulBasedataNum = newMulBaseData.addNew();
                    HRDynamicObjectUtils.copy(mulBaseDatum, newMulBasedataNum);
                });
            }
            return newMulBaseData;
        }
    }

}
