// Stand-in for the Danshen backend: small JSON helpers.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collection;

final class Json {
    static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("return_code", 1000);
        o.addProperty("return_info", "成功");
        return o;
    }

    static JsonArray arr(Collection<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) {
            a.add(o);
        }
        return a;
    }

    static JsonObject copy(JsonObject o) {
        return o.deepCopy();
    }
}
