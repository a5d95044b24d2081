/*
 * Parses CSV from a byte stream one record at a time and exposes the records as an iterator of
 * rows, where bad data shows up as errors attached to columns and rows rather than as exceptions.
 * hasNext() calls the private read(), which consumes bytes up to the end of one record, splits
 * them into columns with quote handling, applies the length limit, the column-count limit and the
 * optional Validator, and leaves the result in the data field for next() to hand over. A single
 * byte read past a bare CR is carried to the next record in lookAhead. Once the stream ends, isEOF
 * stays true; after close(), any further parse attempt fails.
 */
package jp.gartavex.io.csvReader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Readerの実際の処理クラス<br>
 * 
 */
final class ReaderImpl extends Reader {
    /**
     * Set to null by close(); read() treats null as closed.
     */
    private InputStream in;
    /**
     * Row parsed by hasNext() and not yet taken by next(). Null means no row is pending, so the
     * next hasNext() parses again.
     */
    private Row         data;
    /**
     * Receives the bytes of the current column and is reused for every column, so its size
     * (maxValueLength) caps how many bytes a value keeps.
     */
    private final byte[] buffer;
    private final int    maxValueLength;
    private final int    maxColumnCount;
    /**
     * Becomes true in the read() that reaches end of stream, and that same call may still have
     * stored a final row in data.
     */
    private boolean      isEOF;
    /**
     * May be null, in which case no column or row validation runs.
     */
    private final Validator validator;
    /**
     * The byte read ahead after a bare CR, kept for the next row. -1 means none.
     */
    private int          lookAhead = -1;

    /**
     * Rejects a null stream and a max-value-length of zero or less; maxColumnCount is stored
     * without a check.
     */
    ReaderImpl (final InputStream in, final int maxValueLength, final int maxColumnCount, final Validator validator) {

        if (null == in) {
            throw new NullPointerException("stream is null.");
        } else if (maxValueLength < 0) {
            throw new IllegalArgumentException("negative max-value-length.");
        } else if (maxValueLength == 0) {
            throw new IllegalArgumentException("zero max-value-length.");
        }

        // read() pulls one byte per call, so a stream that is not already buffered is wrapped and
        // each single-byte read is served from a buffer.
        if (in instanceof BufferedInputStream) {
            this.in = in;
        } else {
            this.in = new BufferedInputStream(in);
        }
        this.data = null;
        this.buffer = new byte[maxValueLength];
        this.maxValueLength = maxValueLength;
        this.maxColumnCount = maxColumnCount;
        this.isEOF = false;
        this.validator = validator;
    }

    /**
     * Parses one record into data, or sets data to null when only end of stream remains. c holds
     * the current byte, and -1 means read another; each branch either resets c to -1 once the byte
     * is used or keeps it so the same byte is examined again on the next pass. Each column gets
     * its own error list, while row-level errors collect in rowError.
     */
    private void read () throws IOException {
        boolean isEOL = false;
        boolean isEOF = false;

        // Starts from the byte left over after a bare CR in the previous record, so that byte is
        // not lost.
        int c = this.lookAhead;
        int pos;

        List<Column> columns = new ArrayList<Column>();
        List<Error> rowError = new ArrayList<Error>();
        List<Error> error;

        if (this.in == null) {
            throw new IOException("closed already");
        } else if (this.isEOF) {
            this.data = null;
            return;
        }

        while (!isEOL) {
            // Each pass of this loop builds one column. pos counts the bytes seen for that column,
            // including those past the limit.
            pos = 0;
            boolean isEOC = false;
            boolean isQuoted = false;
            error = new ArrayList<Error>();

            while (!isEOC) {
                // 1文字読み込み
                if (c == -1) {
                    c = in.read();
                }

                // End of stream ends the column, the record and the file at once; the partial
                // column is still added below.
                if (c < 0) {
                    // EOFの場合
                    isEOL = true;
                    isEOF = true;
                    break;
                } else {
                    // Inside quotes, commas, CR and LF are ordinary bytes. Only a double quote
                    // needs the following byte to decide what it means.
                    if (isQuoted) {
                        // QUOTED
                        if ('"' == c) {
                            c = in.read();
                            if (c < 0) {
                                // EOF
                                isEOL = true;
                                isEOF = true;
                                isEOC = true;
                            } else if ('"' == c) {
                                // The limit check used at every append: bytes are kept while pos <
                                // maxValueLength. The first extra byte adds one error and pushes
                                // pos past the limit, so later bytes are dropped without further
                                // errors. With maxValueLength 3, abcde gives the value abc and one
                                // error. The limit counts bytes, so multi-byte UTF-8 text reaches
                                // it sooner than its character count suggests.
                                if (pos < maxValueLength) {
                                    buffer[pos] = '"';
                                    pos++;
                                } else if (pos == maxValueLength) {
                                    // カラムが長すぎます
                                    error.add(new ErrorImpl("カラムが長すぎます"));
                                    pos++;
                                }
                                c = -1;
                            } else if ('\n' == c) {
                                // 行の区切り
                                isEOL = true;
                                isEOC = true;
                                c = -1;
                            } else if ('\r' == c) {
                                // 改行
                                c = in.read();
                                isEOL = true;
                                isEOC = true;

                                if (c < 0) {
                                    // ファイルの区切り
                                    isEOL = true;
                                    isEOF = true;
                                    isEOC = true;
                                } else if ('\n' == c) {
                                    c = -1;
                                }
                            } else if (',' == c) {
                                // カラムの区切り
                                c = -1;
                                isEOC = true;
                            } else {
                                // A quote followed by any other byte keeps the quote as data and
                                // stays in quoted mode. c is not reset, so that byte is handled on
                                // the next pass; for "ab"c the value starts ab"c.
                                if (pos < maxValueLength) {
                                    buffer[pos] = '"';
                                    pos++;
                                } else if (pos == maxValueLength) {
                                    // カラムが長すぎます
                                    error.add(new ErrorImpl("カラムが長すぎます"));
                                    pos++;
                                }
                            }
                        } else {
                            if (pos < maxValueLength) {
                                buffer[pos] = (byte) c;
                                pos++;
                            } else if (pos == maxValueLength) {
                                // カラムが長すぎます
                                error.add(new ErrorImpl("カラムが長すぎます"));
                                pos++;
                            }
                            c = -1;
                        }
                    } else {
                        // UNQUOTED
                        if ('\n' == c) {
                            // 行の区切り
                            isEOL = true;
                            isEOC = true;
                            c = -1;
                        } else if ('\r' == c) {
                            // 改行
                            c = in.read();
                            isEOL = true;
                            isEOC = true;

                            if (c < 0) {
                                // ファイルの区切り
                                isEOL = true;
                                isEOF = true;
                                isEOC = true;
                            } else if ('\n' == c) {
                                c = -1;
                            }
                        } else if (pos == 0 && '"' == c) {
                            c = -1;
                            isQuoted = true;
                        } else if (',' == c) {
                            // カラムの区切り
                            c = -1;
                            isEOC = true;
                        } else {
                            if (pos < maxValueLength) {
                                buffer[pos] = (byte) c;
                                pos++;
                            } else if (pos == maxValueLength) {
                                // カラムが長すぎます
                                error.add(new ErrorImpl("カラムが長すぎます"));
                                pos++;
                            }
                            c = -1;
                        }
                    }
                }
            }

            // Columnを作成
            // Until the loop ends rowError holds only the over-limit error, so it is added once.
            if (columns.size() > this.maxColumnCount || !rowError.isEmpty()) {
                // 最大カラムを超えているので追加せず継続
            } else if (columns.size() == this.maxColumnCount) {
                // 最大カラムに達しているのでエラーを追加
                rowError.add(new ErrorImpl("最大カラムを超えています。"));
            } else {
                // Reached only while the column count is below maxColumnCount and no over-limit
                // error has been added. With maxColumnCount 2 and the line a,b,c,d, a and b are
                // kept, c adds the row error and is dropped, and d is dropped silently. min(pos,
                // limit) is needed because pos runs one past the limit after an overflow.
                String v = new String(buffer, 0, Math.min(pos, maxValueLength), Reader.ENCODE);
                if (this.validator != null){
                    // Column validation receives the 0-based index the column will take in the
                    // row; a null or empty result adds nothing.
                    List<Error> es = this.validator.validate(columns.size(), v);
                    if (es != null && es.size() != 0){
                        error.addAll(es);
                    }
                }
                // The column takes the error list created for it at the top of the outer loop.
                columns.add(new ColumnImpl(error, v));
            }

        }
        // At end of stream, a record with no columns or a single empty column is dropped. This is
        // how a trailing line break, which leaves an empty final line, produces no extra row. A
        // blank line before the end still gives a row with one empty column.
        if (isEOF && 
                (columns.size() == 0 || 
                 (columns.size() == 1 && 
                  (columns.get(0).getValue() == null || columns.get(0).getValue().length() == 0)))){
            this.data = null;
        }else{
            // Row validation runs after all columns are built and sees only the kept columns.
            if (this.validator != null){
                List<Error> es = this.validator.validate(columns);
                if (es != null && es.size() != 0){
                    rowError.addAll(es);
                }
            }
            this.data = new RowImpl(columns, rowError);
        }
        // Stored only after the row is built, so isEOF() can already be true while the final row
        // still waits in data.
        this.isEOF = isEOF;
        // Stays -1 unless the record ended with a bare CR followed by another byte.
        this.lookAhead = c;
    }

    @Override
    public boolean hasNext () {

        // A row already parsed but not yet taken is reported without reading, so repeated
        // hasNext() calls never skip rows.
        if (this.data != null) {
            return true;
        } else if (!this.isEOF) {
            try {
                this.read();
            } catch (IOException e) {
                // Iterator methods cannot throw IOException, so stream failures, including parsing
                // after close(), surface as this unchecked wrapper.
                throw new CSVParseException(e);
            }
        } else {
            return false;
        }

        if (this.data == null) {
            return false;
        } else {
            return true;
        }

    }

    @Override
    public Row next () {

        // Returns the row that hasNext() parsed, once, or null when no row is left.
        if (this.hasNext()) {
            // Clearing data hands the row to the caller and makes the next hasNext() parse the
            // following record.
            final Row row = this.data;
            this.data = null;
            return row;
        }

        return null;
    }

    @Override
    public void close () throws IOException {
        // Closing twice does nothing. in is cleared in finally, so even a failed close leaves the
        // reader closed.
        if (this.in != null) {
            try {
                this.in.close();
            } catch (IOException e) {
                throw e;
            } finally {
                this.in = null;
            }
        }
    }

    @Override
    public void remove () throws UnsupportedOperationException, IllegalStateException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isEOF () {
        return this.isEOF;
    }

    @Override
    public int getMaxValueLength () {
        return this.maxValueLength;
    }

    @Override
    public int getMaxColumnCount () {
        return this.maxColumnCount;
    }

    private final class ColumnImpl extends HasErrorInformationImpl implements Column {
        private static final long serialVersionUID = 1L;
        private final String value;

        @Override
        public String getValue () {
            return this.value;
        }
        
        public ColumnImpl( List<Error> error, String value){
            super(error);
            this.value = value;
        }
    }

    private final class RowImpl extends HasErrorInformationImpl implements Row {
        private static final long serialVersionUID = 1L;
        private final List<Column> value;

        @Override
        public List<Column> getValue () {
            return this.value;
        }
        
        private RowImpl (List<Column> value, List<Error> error) {
            super(error);
            // read() keeps no reference to the column list after building the row, so this
            // read-only view cannot change later.
            this.value = Collections.unmodifiableList(value);
        }
        
    }

    private abstract class HasErrorInformationImpl implements HasErrorInformation{

        private final List<Error> error;
        

        private HasErrorInformationImpl(List<Error> error) {
            // Read-only view. Each list passed in is local to one read() call, so nothing changes
            // it afterwards.
            this.error = Collections.unmodifiableList(error);
        }

        @Override
        public List<Error> getError () {
            return this.error;
        }
    }

    private final class ErrorImpl implements Error {

        private final String message;
        
        private ErrorImpl (String message) {
            super();
            this.message = message;
        }

        @Override
        public String getErrorMessage () {
            return this.message;
        }
    }

    /**
     * Private, so callers can catch it only as RuntimeException; the original IOException is kept
     * as the cause.
     */
    private class CSVParseException extends RuntimeException{
        private static final long serialVersionUID = 1L;
        private CSVParseException (Exception cause) {
            super(cause);
        }

    }

}
