package jp.gartavex.io.csvReader;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * CSVを読み込むReaderクラス<br>
 * 
 */
public abstract class Reader implements Iterator<Row>, Closeable {

    /**
     * 文字コード
     */
    public static final String ENCODE            = "utf-8";
    /**
     * 値の最大文字数 128
     */
    public static final int    DEFAULT_MAX_VALUE_LENGTH  = 128;
    /**
     * カラムの最大数 32
     */
    public static final int    DEFAULT_MAX_COLUMN_COUNT = 32;
    
    /**
     * リーダを開きます。
     * 値の最大文字数{@link #DEFAULT_MAX_VALUE_LENGTH}、カラムの最大数{@link #DEFAULT_MAX_COLUMN_COUNT}、
     * バリデータ指定なし。
     * @param in CSV InputStream
     * @return リーダ
     */
    public static Reader open (final InputStream in){
        // Uses the default limits of 128 bytes per value and 32 columns, with no validator, so no
        // column or row checks run.
        return open(in, DEFAULT_MAX_VALUE_LENGTH, DEFAULT_MAX_COLUMN_COUNT, null);
    }
    /**
     * リーダを開きます。
     * @param in CSV InputStream
     * @param maxValueLength 値の最大文字数。(null文字を含みません。)<br>
     *                       超える場合でも読み込みますがエラーが検出されます。
     * @param maxColumnCount 1レコードあたりのカラム数。<br>
     *                       超える場合、超過分のカラムは読み込まずエラーが検出されます。
     * @param validator　カラム・レコードのバリデータ
     * @return リーダ
     */
    public static Reader open (final InputStream in, final int maxValueLength, final int maxColumnCount, final Validator validator){
        // The constructor throws NullPointerException for a null stream and
        // IllegalArgumentException for a length of zero or less. maxColumnCount is stored as
        // given.
        return new ReaderImpl(in, maxValueLength, maxColumnCount, validator);
    }
    /**
     * リーダを開きます。
     * 値の最大文字数{@link #DEFAULT_MAX_VALUE_LENGTH}、カラムの最大数{@link #DEFAULT_MAX_COLUMN_COUNT}、
     * バリデータ指定なし。<br>
     * @param in CSV InputStream
     * @return リーダ
     * @throws FileNotFoundException
     */
    public static Reader open (final File in) throws FileNotFoundException {
        // The returned reader owns this FileInputStream. Closing the reader closes it through the
        // BufferedInputStream wrapper.
        return open (new FileInputStream(in), DEFAULT_MAX_VALUE_LENGTH, DEFAULT_MAX_COLUMN_COUNT, null);
    }
    /**
     * リーダを開きます。
     * @param in CSV File
     * @param maxValueLength 値の最大文字数。(null文字を含みません。)<br>
     *                       超える場合でも読み込みますがエラーが検出されます。
     * @param maxColumnCount 1レコードあたりのカラム数。<br>
     *                       超える場合、超過分のカラムは読み込まずエラーが検出されます。
     * @param validator　カラム・レコードのバリデータ
     * @return リーダ
     * @throws FileNotFoundException
     */
    public static Reader open (final File in, final int maxValueLength, final int maxColumnCount, final Validator validator) throws FileNotFoundException {
        // maxValueLength sizes a byte buffer, so the limit counts UTF-8 bytes, not characters. For
        // example, "あ" takes 3 of the 128.
        return new ReaderImpl(new FileInputStream(in), maxValueLength, maxColumnCount, validator);
    }
    
    /**
     * maxValueLength
     * @return 値の最大文字数
     */
    public abstract int getMaxValueLength ();
    /**
     * maxColumnCount
     * @return カラムの最大数
     */
    public abstract int getMaxColumnCount ();

    /**
     * EOFの場合に<code>true</code>を返します。
     * 
     * @return EOFの場合に<code>true</code>
     */
    public abstract boolean isEOF ();
}
