/*
 * Declares a class with no fields or methods.
 */
package olive.des.olive.util;

public class EncodeHelper {

}
