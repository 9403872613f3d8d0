/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package it.alretec.insulinfood;

public final class Manifest { 
    public static final class permission { 
        public static final String C2D_MESSAGE="it.alretec.insulinfood.permission.C2D_MESSAGE";
    } 
}
