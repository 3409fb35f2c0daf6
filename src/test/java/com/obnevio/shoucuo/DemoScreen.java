/*
 * Reads a private field, by name and through reflection, from the first child of the activity's
 * content view. The tests use it to see the demo's event log and top line. A missing field fails
 * the test with an `AssertionError`.
 */
package com.obnevio.shoucuo;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Reads what DemoGameActivity's screen shows. */
final class DemoScreen {
    private DemoScreen() {}

    /** The event log, newest first. */
    @SuppressWarnings("unchecked")
    static List<String> events(Activity activity) {
        // Copies the collection, so later events do not change the list the test holds.
        return new ArrayList<>((Collection<String>) field(activity, "events"));
    }

    static String topLine(Activity activity) {
        return (String) field(activity, "recognitionText");
    }

    private static Object field(Activity activity, String name) {
        // Assumes the demo's view is the first child of the content frame.
        View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        try {
            Field field = view.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
