/*
 * Holds the package's custom permission name as a string constant.
 */
package it.telvevia.user;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "it.telvevia.user.permission.C2D_MESSAGE";
    }
}
