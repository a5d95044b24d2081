package jp.gartavex.io.csvReader;

import java.util.List;

/**
 * エラー情報を持つ事を示すインターフェース<br>
 * 
 */
public interface HasErrorInformation {
    /**
     * 0以上のエラーが設定されます。
     * 
     * @return エラー。
     */
    public List<Error> getError ();
}
