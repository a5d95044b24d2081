/*
 * Checks Identifer, which hands out identifiers from an eight-byte signature string. Successive
 * values are distinct, different signatures give different values, a serialized copy keeps
 * producing distinct values, and a signature of any other length is refused.
 */
package jp.gartavex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class IdentiferTest {

    @Test
    public void makesDistinctIdentifiers () throws Exception {
        Identifer id = Identifer.getInstance("abcdefgh");
        Set<String> seen = new HashSet<String>();
        for (int i = 0; i < 1000; i++) {
            seen.add(id.get());
        }
        // All thousand values land in the set, so none repeats.
        assertEquals(1000, seen.size());
        assertNotEquals(Identifer.getInstance("abcdefgh").get(), Identifer.getInstance("hgfedcba").get());
    }

    @Test
    public void survivesSerialization () throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(Identifer.getInstance("abcdefgh"));
        Identifer copy = (Identifer) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertNotEquals(copy.get(), copy.get());
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesASignatureThatIsNotEightBytes () {
        // The signature has five characters, not eight.
        Identifer.getInstance("short");
    }
}
