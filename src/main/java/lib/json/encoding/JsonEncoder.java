package lib.json.encoding;

import com.google.gson.Gson;

/** Writes objects as JSON. */
public class JsonEncoder {

    public String encode(Object value) {
        return new Gson().toJson(value);
    }
}
