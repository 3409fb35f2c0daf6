package com.obnevio.shoucuo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.robolectric.Robolectric;

import stubs.host.DemoStart;

/** Opens DemoGameActivity as the launcher does and reads what its screen shows. */
final class DemoScreen {
    private DemoScreen() {}

    static DemoGameActivity open() {
        DemoStart.naturallyLandscape();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        DemoGameActivity activity = Robolectric.buildActivity(DemoGameActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The event log, newest first. */
    @SuppressWarnings("unchecked")
    static List<String> events(Activity activity) {
        return new ArrayList<>((Collection<String>) field(activity, "events"));
    }

    static String topLine(Activity activity) {
        return (String) field(activity, "recognitionText");
    }

    private static Object field(Activity activity, String name) {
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
