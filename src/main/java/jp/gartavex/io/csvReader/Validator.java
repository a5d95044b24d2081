package jp.gartavex.io.csvReader;

import java.util.List;

/**
 * すべてのカラムのカラムごとのバリデーションを実施します。
 *
 */
public interface Validator {
    /**
     * 行全体のバリデーションを実施します。
     * @param columns 行のカラム
     * @return エラー
     */
    public List<Error> validate (List<Column> columns);
    
    /**
     * カラムごとのバリデーションを実施します。
     * @param count カラムの取得順
     * @param target 対象の文字列。
     * @return エラー
     */
    public List<Error> validate (int count, String target);
}
