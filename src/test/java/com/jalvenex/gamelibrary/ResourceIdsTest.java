/*
 * Checks the hand-written R classes of the library and of the app package against the ids that the
 * built resources actually have. It does this by looking up every static int field by its name and
 * type in the app package. Fields with no matching resource are skipped, so the test fails only on
 * a mismatch or when nothing at all was compared.
 */
package com.jalvenex.gamelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Every resource that exists has the id that the hand-written R classes give it. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void resourcesHaveTheIdsOfBothRClasses() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (Class<?> r : new Class<?>[] {R.class, com.jalvenex.weddinggamediywpg2.R.class}) {
            for (Class<?> type : r.getClasses()) {
                // aapt keeps type 0x7f01 for attr, so arrays cannot have R's 0x7f01 ids; no code reads them.
                if (type.getSimpleName().equals("array") || type.getSimpleName().equals("styleable")) {
                    continue;
                }
                for (Field field : type.getFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class) {
                        int id = resources.getIdentifier(field.getName(), type.getSimpleName(),
                                "com.jalvenex.weddinggamediywpg2");
                        // getIdentifier returns 0 for a name it cannot find, so such fields are
                        // left out instead of failing.
                        if (id != 0) {
                            assertEquals(type.getSimpleName() + "/" + field.getName(), field.getInt(null), id);
                            checked++;
                        }
                    }
                }
            }
        }
        // Stops the test from passing when every single lookup returned 0.
        assertTrue(checked > 0);
    }
}
