/*
 * Holds the package's custom C2D_MESSAGE permission name as a string constant.
 */
package olive.des.olive;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "olive.des.olive.permission.C2D_MESSAGE";
    }
}
