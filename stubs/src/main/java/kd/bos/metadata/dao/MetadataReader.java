/*
 * Stand-in for the host platform's API (not the platform): reads the metadata store: the metadata id of a number is
 * the number when the store has metadata of it, else null (as MetadataDao).
 */
package kd.bos.metadata.dao;

public class MetadataReader {

    public String loadIdByNumber(String number, MetaCategory category) {
        return MetadataDao.getIdByNumber(number, category);
    }
}
