/*
 * Checks that TrustedJsonMessage wraps an attribute map with an id, a version and optional
 * encryption and signing. Decoding picks the receiving TrustedMessage by id when the message
 * carries one, and by version otherwise. Each test encodes with one party of a pair built by
 * TrustedMessageTest and decodes with the other. A final test runs TestDriver and reads its
 * console output.
 */
package jp.gartavex.net.trustedJsonMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import jp.gartavex.net.trustedMessage.TrustedMessage;

import static jp.gartavex.net.trustedMessage.TrustedMessageTest.pair;

import org.junit.Test;

public class TrustedJsonMessageTest {

    /**
     * Holds both a string and a number, so equality after decoding also checks that the value
     * types survive.
     */
    private static final Map<String, Object> ATTRIBUTE = Map.of("action", "handShake1", "count", 3);

    @Test
    public void signedMessageIsDecodedThroughTheIdPool () throws Exception {
        TrustedMessage[] p = pair();
        Map<String, TrustedMessage> sessions = new HashMap<String, TrustedMessage>();
        sessions.put("id-1", p[1]);
        // The arguments are id, attribute, encoder, sign flag and version; the byte check shows
        // that the attribute text is not readable in the encoded form.
        byte[] bytes = TrustedJsonMessage.encodeMessage("id-1", ATTRIBUTE, p[0], true, "0").toBytes();
        assertFalse(new String(bytes, StandardCharsets.UTF_8).contains("handShake1"));

        // The id lookup is the session map and the version lookup always fails, so decoding can
        // only succeed through the id.
        TrustedJsonMessage m = TrustedJsonMessage.decodeMessage(bytes, sessions::get, v -> null);
        assertEquals(ATTRIBUTE, m.getAttribute());
        assertEquals("id-1", m.getId());
        assertEquals("0", m.getVersion());
        assertTrue(m.isEncrypted());
        assertTrue(m.isSignated());
    }

    @Test
    public void messageWithoutIdIsDecodedThroughTheVersionPool () throws Exception {
        TrustedMessage[] p = pair();
        byte[] bytes = TrustedJsonMessage.encodeMessage(null, ATTRIBUTE, p[0], false, "7").toBytes();
        // With a null id, the version "7" selects the receiving party.
        TrustedJsonMessage m = TrustedJsonMessage.decodeMessage(bytes, id -> null, v -> "7".equals(v) ? p[1] : null);
        assertEquals(ATTRIBUTE, m.getAttribute());
        assertFalse(m.isSignated());
    }

    @Test
    public void plainMessageTravelsInClear () throws Exception {
        // With no encoder and no signing, the message decodes even though both lookups return
        // null.
        byte[] bytes = TrustedJsonMessage.encodeMessage("x", ATTRIBUTE, null, false, "0").toBytes();
        TrustedJsonMessage m = TrustedJsonMessage.decodeMessage(bytes, id -> null, v -> null);
        assertEquals(ATTRIBUTE, m.getAttribute());
        assertFalse(m.isEncrypted());
    }

    @Test(expected = IdNotMatchedException.class)
    public void unknownIdIsRefused () throws Exception {
        TrustedMessage[] p = pair();
        byte[] bytes = TrustedJsonMessage.encodeMessage("lost", ATTRIBUTE, p[0], true, "0").toBytes();
        // The version lookup would supply a key, yet a message carrying an unknown id is refused
        // rather than decoded by version.
        TrustedJsonMessage.decodeMessage(bytes, id -> null, v -> p[1]);
    }

    @Test(expected = TrustedJsonMessageException.class)
    public void signingWithoutEncoderIsRefused () throws Exception {
        // Asking to sign without an encoder fails at encoding time, before any bytes exist.
        TrustedJsonMessage.encodeMessage("x", ATTRIBUTE, null, true, "0");
    }

    @Test
    public void decodedMessageKeepsItsEncoderAndReencodesEncrypted () throws Exception {
        TrustedMessage[] p = pair();
        byte[] bytes = TrustedJsonMessage.encodeMessage("id-1", ATTRIBUTE, p[0], true, "0").toBytes();
        TrustedJsonMessage m = TrustedJsonMessage.decodeMessage(bytes, id -> p[1], v -> null);
        // The decoded message keeps the party that decoded it, and toBytes encrypts again with
        // that party.
        assertSame(p[1], m.getEncoder());
        assertFalse(new String(m.toBytes(), StandardCharsets.UTF_8).contains("handShake1"));
    }

    @Test
    public void testDriverRunsBothHandshakePhases () throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        // Both streams are captured as UTF-8 and restored in finally, so a failing driver does not
        // leave System.out or System.err redirected for later tests.
        System.setOut(new PrintStream(out, true, "utf-8"));
        System.setErr(new PrintStream(err, true, "utf-8"));
        try {
            TestDriver.main(new String[0]);
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
        String printed = out.toString("utf-8");
        // The driver must print nothing to stderr, and it must report both handshake phases with a
        // signature.
        assertEquals("", err.toString("utf-8"));
        assertTrue(printed.contains("Phase:handShake1"));
        assertTrue(printed.contains("Phase:handShake2"));
        assertTrue(printed.contains("Signated:true"));
    }
}
