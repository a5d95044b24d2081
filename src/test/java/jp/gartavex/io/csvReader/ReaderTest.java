/*
 * Exercises the CSV Reader through its public surface. Rows are drained with hasNext and next, and
 * each Row carries its Column values plus row-level and column-level error lists. The cases cover
 * quoting, mixed line endings, length and column-count limits, a Validator's row and column
 * checks, repeated hasNext calls and bare CR separators.
 */
package jp.gartavex.io.csvReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ReaderTest {

    /**
     * Encodes the text as UTF-8 bytes and passes the limits and the validator straight to
     * Reader.open.
     */
    private static Reader open (String csv, int maxValueLength, int maxColumnCount, Validator validator) {
        return Reader.open(new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)), maxValueLength, maxColumnCount, validator);
    }

    /**
     * Drains the reader into plain strings and drops the error lists; after it returns, hasNext is
     * false.
     */
    private static List<List<String>> values (Reader r) {
        List<List<String>> rows = new ArrayList<List<String>>();
        while (r.hasNext()) {
            List<String> row = new ArrayList<String>();
            for (Column c : r.next().getValue()) {
                row.add(c.getValue());
            }
            rows.add(row);
        }
        return rows;
    }

    /** Rejects a non-numeric second column and a row whose first column is empty. */
    private static final Validator VALIDATOR = new Validator() {
        @Override
        public List<Error> validate (List<Column> columns) {
            // Row-level check; returning null stands for no error, which the reader exposes as an
            // empty error list, as the first row of the validator test shows.
            return columns.get(0).getValue().isEmpty() ? Collections.<Error>singletonList(() -> "名前がありません") : null;
        }

        @Override
        public List<Error> validate (int count, String target) {
            // Column-level check, where count is the column's zero-based position, so 1 is the
            // second column; for example, "x" fails and "12" passes.
            return count == 1 && !target.matches("[0-9]+") ? Collections.<Error>singletonList(() -> "数字ではありません") : null;
        }
    };

    @Test
    public void readsAFileIntoRowsWithQuotedValues () throws Exception {
        File f = File.createTempFile("reader", ".csv");
        f.deleteOnExit();
        // The header ends in CRLF and later rows in LF. The second row has a quoted comma and
        // doubled quotes, and the third a newline inside quotes, so exactly three rows result.
        Files.write(f.toPath(), "名前,説明\r\n\"a,b\",\"say \"\"hi\"\"\"\nline,\"two\nlines\"\n".getBytes(StandardCharsets.UTF_8));
        try (Reader r = Reader.open(f)) {
            List<List<String>> rows = values(r);
            assertEquals(3, rows.size());
            assertEquals(List.of("名前", "説明"), rows.get(0));
            assertEquals(List.of("a,b", "say \"hi\""), rows.get(1));
            assertEquals(List.of("line", "two\nlines"), rows.get(2));
            // Once the reader is drained, next returns null rather than throwing, and isEOF is
            // true.
            assertNull(r.next());
            assertEquals(true, r.isEOF());
        }
    }

    @Test
    public void reportsColumnAndRowErrorsOfTheValidator () {
        // Row two is ",x": the empty first column raises the row error and the non-numeric "x"
        // raises the column error.
        Reader r = open("taro,12\n,x\n", 128, 32, VALIDATOR);
        Row ok = r.next();
        Row bad = r.next();
        assertEquals(0, ok.getError().size());
        assertEquals(0, ok.getValue().get(1).getError().size());
        assertEquals("名前がありません", bad.getError().get(0).getErrorMessage());
        assertEquals("数字ではありません", bad.getValue().get(1).getError().get(0).getErrorMessage());
        assertFalse(r.hasNext());
    }

    @Test
    public void reportsTooManyColumnsAndKeepsTheFirstOnes () {
        // With maxColumnCount 2 the row keeps a and b, drops c and d, and gets one row error.
        Row row = open("a,b,c,d\n", 128, 2, null).next();
        assertEquals(2, row.getValue().size());
        assertEquals("最大カラムを超えています。", row.getError().get(0).getErrorMessage());
    }

    @Test
    public void reportsAValueLongerThanTheLimitAndKeepsItsStart () {
        // With limit 4, "abcdef" keeps "abcd" and gets a column error. The quoted "ghijkl" on the
        // next line is cut the same way, which shows that the dropped rest does not spill into the
        // following row.
        Reader r = open("abcdef,x\n\"ghijkl\"\n", 4, 32, null);
        Column longValue = r.next().getValue().get(0);
        assertEquals("abcd", longValue.getValue());
        assertEquals("カラムが長すぎます", longValue.getError().get(0).getErrorMessage());
        assertEquals("ghij", r.next().getValue().get(0).getValue());
    }

    @Test
    public void hasNextCalledTwiceLosesNoRow () {
        Reader r = open("1\n2\n3\n", 128, 32, null);
        // hasNext must not consume a row: two calls before draining still leave all three rows.
        assertEquals(true, r.hasNext());
        assertEquals(true, r.hasNext());
        assertEquals(List.of(List.of("1"), List.of("2"), List.of("3")), values(r));
    }

    @Test
    public void keepsTheFirstCharacterOfRowsAfterABareCr () {
        // A lone CR ends a row, also right after a closing quote, and the last row needs no
        // terminator; no row loses its first character.
        assertEquals(List.of(List.of("ab", "c"), List.of("de"), List.of("fg")), values(open("ab,\"c\"\rde\rfg", 128, 32, null)));
    }
}
