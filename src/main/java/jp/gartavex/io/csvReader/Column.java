/*
 * One CSV field as read: its text value plus any errors found while reading it, built by the
 * reader for each field.
 */
package jp.gartavex.io.csvReader;

import java.io.Serializable;

/**
 * 列・インターフェース<br>
 * 
 */
public interface Column extends Serializable, HasErrorInformation {
    public String getValue ();
}
