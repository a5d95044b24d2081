package jp.gartavex.io.csvReader;

import java.io.Serializable;
import java.util.List;

/**
 * 行を表現します。<br>
 * 
 */
public interface Row extends HasErrorInformation, Serializable {

    /**
     * 列を表すList。<br>
     * インデックスが大きくなるにつれ本来の列の順に位置します。<br>
     * List全体が0の場合、この行は空行であり、データは存在しません。<br>
     * <br>
     * @return List全体が0の場合、この行は空行であり、データは存在しません。
     */
    public List<Column> getValue ();
}
