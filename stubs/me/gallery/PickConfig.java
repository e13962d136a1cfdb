/*
 * Small working replacement for the gallery picker library (not served); see README, stubs/.
 */
package me.gallery;

public class PickConfig {
    public static final int MODE_SINGLE_PICK = 1;
}
