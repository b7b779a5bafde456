/*
 * Stand-in for the host platform's metadata store (not the platform): reads the plain JSON
 * metadata of an entity or form, "metadata/<id>.json" on the classpath. One file describes an
 * entity (fields with types, entries, base entity ids, display names) and the form that shows it
 * (app id, controls, registered plug-ins).
 */
package kd.bos.metadata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

public final class MetadataJson {

    private static final Map<String, JSONObject> CACHE = new ConcurrentHashMap<>();

    private MetadataJson() {
    }

    /** The metadata of the id, or null when there is none. */
    public static JSONObject find(String id) {
        if (id == null) {
            return null;
        }
        return CACHE.computeIfAbsent(id, key -> {
            try (InputStream in = MetadataJson.class.getClassLoader().getResourceAsStream("metadata/" + key + ".json")) {
                return in == null ? null : JSON.parseObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            } catch (IOException e) {
                throw new IllegalStateException("Unreadable metadata " + key, e);
            }
        });
    }

    public static JSONObject get(String id) {
        JSONObject json = find(id);
        if (json == null) {
            throw new IllegalArgumentException("No metadata for " + id);
        }
        return json;
    }
}
