/*
 * Hands data-fix setup of an entity to a remote business service, addressed by cloud, app and
 * service name through DispatchServiceHelper. checkAndAddDfOp compares the operation keys listed
 * in DataFixFormOpEnum with the entity's metadata and asks the service to add only the missing
 * ones. addDfImportTemplate sends a template name and a flat list of field rows, which form a tree
 * through parent entry ids. DfImportTemplateField is the serializable row type passed across that
 * call.
 */
package kd.hr.hbp.business.util.hdtc.hrbm.datafix;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.web.DispatchServiceHelper;
import kd.hr.hbp.common.enums.hdtc.hrbm.datafix.DataFixFormOpEnum;

/**
 * 数据修复页面处理：实体的修复操作、修复导入模板由数据修复服务（hrbm应用的IHRBMDataFixService）维护
 *
 */
public final class DataFixFormPageDealUtil {

    /**
     * Cloud, app and service name together address the remote service; both calls here use all
     * three.
     */
    private static final String CLOUD_ID = "hdtc";

    private static final String APP_ID = "hrbm";

    private static final String SERVICE_NAME = "IHRBMDataFixService";

    private DataFixFormPageDealUtil() {
    }

    /**
     * 检查实体是否有全部数据修复操作，缺少的操作交给数据修复服务添加
     *
     * @param entityNumber 实体标识
     */
    public static void checkAndAddDfOp(String entityNumber) {
        // An operation counts as missing when the metadata cache returns nothing for its key. When
        // none is missing, no remote call is made; otherwise the service gets the entity number
        // and the list of missing keys.
        List<String> missingOpKeys = Arrays.stream(DataFixFormOpEnum.values()).map(DataFixFormOpEnum::getOpKey)
                .filter(opKey -> EntityMetadataCache.getDataEntityOperate(entityNumber, opKey).isEmpty())
                .collect(Collectors.toList());
        if (!missingOpKeys.isEmpty()) {
            DispatchServiceHelper.invokeBizService(CLOUD_ID, APP_ID, SERVICE_NAME, "addDfOp",
                    new Object[]{entityNumber, missingOpKeys});
        }
    }

    /**
     * 添加实体的数据修复导入模板
     *
     * @param entityNumber 实体标识
     * @param name         模板名称
     * @param fields       模板字段，按上级分录id（0为根）组成树
     */
    public static void addDfImportTemplate(String entityNumber, LocaleString name, List<DfImportTemplateField> fields) {
        // Arguments go to the service as given; the tree shape rests only on each row's fEntryId
        // and fParentEntryId.
        DispatchServiceHelper.invokeBizService(CLOUD_ID, APP_ID, SERVICE_NAME, "addDfImportTemplate",
                new Object[]{entityNumber, name, fields});
    }

    /**
     * 导入模板字段（模板分录的一行）
     */
    public static class DfImportTemplateField implements Serializable {

        /**
         * Fixed version id for Java serialization of rows sent to the service.
         */
        private static final long serialVersionUID = 1L;

        /**
         * 分录id
         */
        private long fEntryId;

        /**
         * 字段标识（实体、单据头或字段）
         */
        private String fFieldKey;

        /**
         * 是否字段："1"是、"0"否
         */
        private String fIsField;

        /**
         * 是否导入："1"是、"0"否
         */
        private String fIsImport;

        /**
         * 是否必录："1"是、"0"否
         */
        private String fMustInput;

        /**
         * 导入属性（基础资料按number导入），其余为" "
         */
        private String fImportProp;

        /**
         * 导出属性（基础资料按name导出），其余为" "
         */
        private String fExportProp;

        /**
         * 上级分录id，0为根
         */
        private long fParentEntryId;

        /**
         * With a lowercase letter after get/set, JavaBeans introspection derives property names
         * equal to the field names, such as getfEntryId giving fEntryId.
         */
        public long getfEntryId() {
            return fEntryId;
        }

        public void setfEntryId(long fEntryId) {
            this.fEntryId = fEntryId;
        }

        public String getfFieldKey() {
            return fFieldKey;
        }

        public void setfFieldKey(String fFieldKey) {
            this.fFieldKey = fFieldKey;
        }

        public String getfIsField() {
            return fIsField;
        }

        public void setfIsField(String fIsField) {
            this.fIsField = fIsField;
        }

        public String getfIsImport() {
            return fIsImport;
        }

        public void setfIsImport(String fIsImport) {
            this.fIsImport = fIsImport;
        }

        public String getfMustInput() {
            return fMustInput;
        }

        public void setfMustInput(String fMustInput) {
            this.fMustInput = fMustInput;
        }

        public String getfImportProp() {
            return fImportProp;
        }

        public void setfImportProp(String fImportProp) {
            this.fImportProp = fImportProp;
        }

        public String getfExportProp() {
            return fExportProp;
        }

        public void setfExportProp(String fExportProp) {
            this.fExportProp = fExportProp;
        }

        public long getfParentEntryId() {
            return fParentEntryId;
        }

        public void setfParentEntryId(long fParentEntryId) {
            this.fParentEntryId = fParentEntryId;
        }
    }
}
