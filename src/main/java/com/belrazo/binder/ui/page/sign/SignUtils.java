package com.belrazo.binder.ui.page.sign;

/**
 * Helpers for the fields of a sign request.
 */
public class SignUtils {

    /**
     * Signature (60), initials (70), date (80), text (90) and checkbox (100) fields.
     */
    public static boolean isSignElement(int elementType) {
        return elementType == 60 || elementType == 70 || elementType == 80 || elementType == 90
                || elementType == 100;
    }

    /**
     * The resource name a local file is uploaded under: the file name, with every character
     * other than letters, digits, '.', '-' and '_' replaced by '_'.
     */
    public static String getNameForServer(String fileName) {
        return fileName.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
