package com.belrazo.binder.model.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CoreStringUtilTest {

    @Test
    public void fullNameOrderAndFallbacks() {
        assertEquals("Ann Lee", CoreStringUtil.getFullName("Ann", "Lee", "ann@x.org", "nick"));
        // A Chinese last name comes first, with no space.
        assertEquals("王小明", CoreStringUtil.getFullName("小明", "王", null, null));
        // A missing half leaves no stray space.
        assertEquals("Ann", CoreStringUtil.getFullName("Ann", null, null, null));
        assertEquals("Lee", CoreStringUtil.getFullName("", "Lee", null, null));
        // No first or last name: the name, then the email.
        assertEquals("nick", CoreStringUtil.getFullName(null, "", "ann@x.org", " nick "));
        assertEquals("ann@x.org", CoreStringUtil.getFullName(null, null, "ann@x.org", ""));
    }

    @Test
    public void chineseCharacters() {
        assertTrue(CoreStringUtil.isChinese('王'));
        assertFalse(CoreStringUtil.isChinese('L'));
        assertFalse(CoreStringUtil.isChinese('ア'));
    }
}
