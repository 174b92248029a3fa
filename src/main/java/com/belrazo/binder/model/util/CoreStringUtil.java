package com.belrazo.binder.model.util;

import org.apache.commons.lang3.StringUtils;

/**
 * String rules shared by the entities.
 */
public class CoreStringUtil {

    private CoreStringUtil() {
    }

    /**
     * Chinese order is only chosen when the last name's first character is Chinese. The result is
     * trimmed, so a missing half leaves no stray space: "Ann" + "" becomes "Ann ", which becomes
     * "Ann". If both parts are empty it falls back to name, then to the email.
     */
    public static String getFullName(String firstName, String lastName, String email, String name) {
        boolean isChineseName = false;
        if (!StringUtils.isEmpty(lastName)) {
            isChineseName = isChinese(lastName.charAt(0));
        }
        if (null == firstName) {
            firstName = "";
        }
        if (null == lastName) {
            lastName = "";
        }
        String userName = "";

        if (StringUtils.isNotEmpty(firstName) || StringUtils.isNotEmpty(lastName)) {
            if (isChineseName) {
                //for Chinese ,order should be <last name> <first name>
                userName = String.format("%s%s", lastName, firstName);
            } else {
                //North -> first name + last name
                userName = String.format("%s %s", firstName, lastName);
            }
        } else {
            userName = name;
        }
        if (StringUtils.isEmpty(userName)) {
            return email;
        }
        return userName.trim();
    }

    /**
     * True for a CJK ideograph (the unified blocks, their extension A and the compatibility
     * ideographs).
     */
    public static boolean isChinese(char c) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS;
    }
}
