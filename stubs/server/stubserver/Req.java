// Stand-in for the Danshen backend: one request's params (query + form/multipart body) and caller.
package stubserver;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

class Req {
    final Map<String, String> params = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();

    String s(String k) {
        return params.get(k);
    }

    int i(String k) {
        return (int) l(k);
    }

    long l(String k) {
        String v = s(k);
        if (v == null) {
            return 0;
        }
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            try {
                return (long) Double.parseDouble(v.trim());
            } catch (NumberFormatException e2) {
                return 0;
            }
        }
    }

    JsonObject user() {
        JsonObject u = Store.users.get(i("uid"));
        String token = s("token");
        if (u == null || token == null || !token.equals(u.get("token").getAsString())) {
            throw new Fail(1002, "登录已过期，请重新登录");
        }
        return u;
    }

    int uid() {
        return user().get("uid").getAsInt();
    }
}
