/*
 * Stand-in for the host platform's API (not the platform): a filter written to JSON and read back (as a bean, in a
 * list or a map), with the conditions joined to it: its serialized form (QFilter.toSerializedString).
 */
package kd.bos.orm.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

import java.lang.reflect.Type;

public class QFilterJsonCodec implements ObjectSerializer, ObjectDeserializer {

    @Override
    public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) {
        serializer.write(object == null ? null : JSON.parse(((QFilter) object).toSerializedString()));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
        Object json = parser.parse();
        return json == null ? null : (T) QFilter.fromSerializedString(JSON.toJSONString(json));
    }

    @Override
    public int getFastMatchToken() {
        return JSONToken.LBRACE;
    }
}
