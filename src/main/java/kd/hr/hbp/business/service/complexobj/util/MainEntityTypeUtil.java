/*
 * Returns the entity type for an entity number from the platform's metadata cache; the class keeps
 * no state.
 */
package kd.hr.hbp.business.service.complexobj.util;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 实体元数据工具
 *
 */
public class MainEntityTypeUtil {

    /**
     * 实体的元数据，查询实体时为QueryEntityType
     *
     * @param entityNumber 实体标识
     */
    public MainEntityType getMainEntityType(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber);
    }
}
