package jp.gartavex.io.csvReader;

/**
 * エラーインターフェース<br>
 * 
 */
public interface Error {
    /**
     * エラーの内容を取得します。
     * 
     * @return エラーの内容。<br>
     *         エラーの状態を表す文字列です。 例：「桁数オーバーです。」
     */
    public String getErrorMessage ();
}
