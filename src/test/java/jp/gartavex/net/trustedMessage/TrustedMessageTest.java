/*
 * Tests TrustedMessage, a key holder that encodes for the party whose public key it holds and can
 * also sign. The tests cover round trips with and without a signature, refusal of a foreign
 * signature, restoring keys from their text form and refusal of malformed key text.
 */
package jp.gartavex.net.trustedMessage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class TrustedMessageTest {

    /** Two parties that know each other's public key. */
    public static TrustedMessage[] pair () throws TrustedMessageException {
        TrustedMessage alice = TrustedMessage.getInstance();
        TrustedMessage bob = TrustedMessage.getInstance();
        alice.updatePrivateKey();
        bob.updatePrivateKey();
        alice.setPairPublicKey(bob.getPublicKey());
        bob.setPairPublicKey(alice.getPublicKey());
        return new TrustedMessage[] { alice, bob };
    }

    @Test
    public void signedMessageLongerThanOneBlockRoundTrips () throws Exception {
        TrustedMessage[] p = pair();
        // Twenty repetitions of a multi-byte sentence make a long message.
        byte[] message = "署名付きの長いメッセージ。".repeat(20).getBytes(StandardCharsets.UTF_8);
        byte[] sent = p[0].encodeWithSignature(message);
        assertFalse(Arrays.equals(message, sent));
        assertArrayEquals(message, p[1].decodeWithSignature(sent));
        assertArrayEquals(message, p[1].decode(p[0].encode(message)));
    }

    @Test(expected = InvalidSignatureException.class)
    public void aMessageSignedByAnotherKeyIsRefused () throws Exception {
        TrustedMessage[] p = pair();
        TrustedMessage mallory = TrustedMessage.getInstance();
        mallory.updatePrivateKey();
        // Mallory encodes for Bob but signs with a key Bob is not paired with, so Bob's check
        // against Alice's public key fails.
        mallory.setPairPublicKey(p[1].getPublicKey());
        p[1].decodeWithSignature(mallory.encodeWithSignature("hello".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void keysSurviveTheirTextForm () throws Exception {
        TrustedMessage[] p = pair();
        TrustedMessage copy = TrustedMessage.getInstance();
        // Only the private key text and the pair key text are copied, and that is enough to verify
        // and decode.
        copy.setPrivateKey(p[1].getPrivateKey());
        copy.setPairPublicKey(p[1].getPairPublicKey());
        byte[] message = { 1, 2, 3 };
        assertArrayEquals(message, copy.decodeWithSignature(p[0].encodeWithSignature(message)));
    }

    @Test(expected = TrustedMessageException.class)
    public void aKeyWithoutTwoPartsIsRefused () throws Exception {
        // Key text without a dot separating two parts is rejected.
        TrustedMessage.getInstance().setPairPublicKey("no-dot");
    }
}
