/*
 * Decides from an entity's metadata whether it is version-modelled by checking that two properties
 * exist on its data entity type.
 */
package kd.sdk.hr.hbp.business.helper.history;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * 历史模型服务
 *
 */
public final class HisModelServiceHelper {

    private HisModelServiceHelper() {
    }

    /**
     * 实体是否按历史模型（版本化）建模：带业务主键boid和当前版本标识iscurrentversion
     *
     * @param entityNumber 实体标识
     * @return 是否历史模型实体
     */
    public static boolean isInheritHisModelTemplate(String entityNumber) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityNumber);
        // Both properties must exist. An entity with only boid, or only iscurrentversion, gives
        // false.
        return type.getProperty("boid") != null && type.getProperty("iscurrentversion") != null;
    }
}
