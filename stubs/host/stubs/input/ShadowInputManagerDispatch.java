// Stand-in for the device's input dispatch: a Robolectric shadow of the hidden
// InputManager.injectInputEvent that delivers each injected touch to the window under its point.
package stubs.input;

import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.Looper;
import android.view.InputEvent;
import android.view.MotionEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUiAutomation;

@Implements(InputManager.class)
public class ShadowInputManagerDispatch {
    @Implementation
    protected boolean injectInputEvent(InputEvent event, int mode) {
        if (!(event instanceof MotionEvent)) return false;
        // The caller may recycle its event once this returns.
        MotionEvent copy = MotionEvent.obtain((MotionEvent) event);
        new Handler(Looper.getMainLooper()).post(() -> {
            ShadowUiAutomation.injectInputEvent(copy);
            copy.recycle();
        });
        return true;
    }
}
