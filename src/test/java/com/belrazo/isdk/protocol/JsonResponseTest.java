/*
 * Parses literal JSON strings with JsonResponse and checks its accessors. stringArrayValueWithKey
 * turns a list of objects or bare ids, or the lists inside an object, into a flat array of ids;
 * getDatas wraps the data object. Missing keys read as null, 0, false or an empty list.
 */
package com.belrazo.isdk.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonResponseTest {

    @Test
    public void flatIdListFromAListOrFromTheListsOfAnObject() {
        JsonResponse list = new JsonResponse("{\"code\":\"SUCCESS\",\"data\":[{\"id\":\"t1\"},\"t2\"]}");
        // In a mixed list an object contributes its id and a bare string contributes itself.
        assertArrayEquals(new String[] {"t1", "t2"}, list.stringArrayValueWithKey("data"));

        JsonResponse object = new JsonResponse("{\"code\":\"SUCCESS\",\"data\":{\"folders\":[{\"id\":\"f1\"}],\"name\":\"x\"}}");
        // For an object, ids come from its list values only; the string value "name" adds nothing.
        assertArrayEquals(new String[] {"f1"}, object.stringArrayValueWithKey("data"));
        assertEquals("x", object.getDatas().stringValueWithKey("name"));

        JsonResponse error = new JsonResponse("{\"code\":\"ERROR\",\"error_code\":404}");
        assertNull(error.stringArrayValueWithKey("data"));
        assertNull(error.getDatas());
        // An ERROR code still counts as a finished request, and error_code reads as an int.
        assertTrue(error.isRequestDone());
        assertEquals(404, error.getErrorCode());
    }

    @Test
    public void missingKeysReadAsEmptyValues() {
        JsonResponseData data = new JsonResponse("{\"code\":\"SUCCESS\",\"data\":{\"count\":3,\"tags\":\"none\"}}").getDatas();
        // The number 3 reads back as the string "3".
        assertEquals("3", data.stringValueWithKey("count"));
        assertNull(data.stringValueWithKey("missing"));
        assertEquals(0, data.intValueWithKey("missing"));
        assertFalse(data.boolValueWithKey("missing"));
        assertNull(data.dataWithKey("missing"));
        // A key holding a string gives an empty list, not null.
        assertTrue(data.datasWithKey("tags").isEmpty());
        assertNull(data.stringArrayValueWithKey("missing"));
    }
}
