/*
 * Parses JSON text into JsonObject and JsonArray trees and reads it back through the typed getters
 * and the opt getters, including nulls and missing keys. It also checks that malformed text is
 * refused, and that a body written by JsonWriter parses back to the same values.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Enumeration;

import org.junit.Test;

public class JsonObjectTest {

    @Test
    public void cometReplyIsWalkedAsCometPollerReadsIt() throws Exception {
        JsonObject reply = new JsonObject("{\"responses\":[{\"message\":{\"sequence\":\"17\","
                + "\"messages\":[{\"message\":{\"sender\":\"amy\",\"msg\":\"a \\\"quote\\\"\\n\\u00e9\","
                + "\"timeStamp\":1765984000}}]}},{\"buddyInfo\":{\"sequence\":18,\"ok\":true,"
                + "\"note\":null}}]}");
        JsonArray responses = reply.getArray("responses");
        assertEquals(2, responses.size());

        JsonObject first = responses.getObject(0);
        Enumeration keys = first.keys();
        assertEquals("message", keys.nextElement());
        JsonObject payload = first.getObject("message");
        // Because this sequence is the string "17", it is read with optString and parsed; the
        // numeric one below is read with getInt.
        assertEquals(17, Integer.parseInt(payload.optString("sequence")));
        JsonObject message = payload.getArray("messages").getObject(0).getObject("message");
        assertEquals("a \"quote\"\n\u00e9", message.getString("msg"));
        // timeStamp is in seconds, and multiplying by 1000 gives milliseconds: 1765984000 times
        // 1000 is 1765984000000.
        assertEquals(1765984000000L, message.getLong("timeStamp") * 1000);

        JsonObject second = responses.getObject(1).getObject("buddyInfo");
        assertEquals(18, second.getInt("sequence"));
        // A JSON null reads as "" through optString but as null through getText. A missing key
        // gives 0 or null from the opt getters, while getString throws ApiException.
        assertEquals("", second.optString("note"));
        assertNull(second.getText("note"));
        assertEquals(0, second.optInt("missing"));
        assertNull(second.optObject("missing"));
        try {
            second.getString("missing");
            fail("a missing key must throw");
        } catch (ApiException expected) {
        }
    }

    @Test(expected = RuntimeException.class)
    public void malformedReplyIsRefused() {
        // The comma after the last array element must make the constructor throw.
        new JsonObject("{\"responses\":[{\"a\":1},]}");
    }

    @Test
    public void writerEscapesAndSeparatesTheRequestBody() throws Exception {
        StringBuilderWriter out = new StringBuilderWriter();
        // authReason holds a quote, a backslash and a newline, which the writer must escape so
        // that parsing returns the same string; -1L checks that a negative long survives the round
        // trip.
        new JsonWriter(out).beginObject().key("authAs").value("me").key("authReason")
                .value("say \"hi\"\\\n").key("presenceState").value(-1L).endObject();
        JsonObject body = new JsonObject(out.toString());
        assertEquals("me", body.getString("authAs"));
        assertEquals("say \"hi\"\\\n", body.getString("authReason"));
        assertEquals(-1L, body.getLong("presenceState"));
    }
}
