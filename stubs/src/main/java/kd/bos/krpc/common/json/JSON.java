// Stand-in for the host platform's class: the remote-call layer's JSON, handed on to Jackson.
package kd.bos.krpc.common.json;

import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JSON {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JSON() {
    }

    public static <T> T parse(String json, Class<T> type) throws ParseException {
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new ParseException(e.getMessage(), e);
        }
    }
}
