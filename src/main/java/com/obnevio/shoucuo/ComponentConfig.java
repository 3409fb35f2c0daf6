package com.obnevio.shoucuo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One mapped on-screen control in a keymap. Positions are screen fractions, clamped to 0..1 on
 * load.
 */
public final class ComponentConfig {
    /**
     * touchMode, triggerMode and type values are saved as plain ints in JSON, so renumbering any
     * of them breaks stored configs.
     */
    public static final int TOUCH_HOLD = 0;
    public static final int TOUCH_TAP = 1;
    public static final int TOUCH_DOWN_UP = 2;
    public static final int TOUCH_RAPID = 3;

    public static final int TRIGGER_PRESS = 0;
    public static final int TRIGGER_RELEASE = 1;
    public static final int TRIGGER_CYCLE = 2;
    public static final int TRIGGER_DOWN_UP = 3;

    /**
     * Component types start at 9, so they do not overlap the touch and trigger mode values.
     */
    public static final int NORMAL_TOUCH = 9;
    public static final int SWIPE_TOUCH = 10;
    public static final int MACRO = 11;
    public static final int JOYSTICK = 12;
    public static final int MACRO_TERMINATE = 13;

    public String id = UUID.randomUUID().toString();
    public int type = NORMAL_TOUCH;
    public String name = "点击按键";
    public float x = 0.50f;
    public float y = 0.50f;
    public float targetX = 0.50f;
    public float targetY = 0.50f;
    public float toX = 0.70f;
    public float toY = 0.50f;
    public int durationMs = 100;
    public int intervalMs = 100;
    public int touchMode = TOUCH_HOLD;
    public int triggerMode = TRIGGER_PRESS;
    public boolean blockTouch = false;
    public float shadowSizeDp = 68f;
    public int shadowAlphaPercent = 72;

    public final List<String> triggerKeys = new ArrayList<>();
    public final List<String> terminateKeys = new ArrayList<>();
    public final List<ComboAction> actions = new ArrayList<>();

    public String title() {
        switch (type) {
            case SWIPE_TOUCH: return "滑动按键";
            case MACRO: return "宏设置";
            case JOYSTICK: return "虚拟摇杆";
            case MACRO_TERMINATE: return "宏终止";
            default: return "点击按键";
        }
    }

    /**
     * With no trigger keys bound, the label shows the shadow-trigger text instead of a key list.
     */
    public String triggerLabel() { return triggerKeys.isEmpty() ? "影子触发" : joinKeys(triggerKeys); }
    public String touchModeLabel() {
        switch (touchMode) {
            case TOUCH_TAP: return "单次点击";
            case TOUCH_DOWN_UP: return "按下抬起";
            case TOUCH_RAPID: return "快速连点";
            default: return "持续长按";
        }
    }
    public String triggerModeLabel() {
        switch (triggerMode) {
            case TRIGGER_RELEASE: return "松开触发";
            case TRIGGER_CYCLE: return "按住循环";
            case TRIGGER_DOWN_UP: return "按下抬起";
            default: return "按下触发";
        }
    }

    public static String joinKeys(List<String> keys) {
        if (keys == null || keys.isEmpty()) return "未绑定";
        List<String> labels = new ArrayList<>();
        for (String key : keys) labels.add(displayKey(key));
        return String.join(" + ", labels);
    }

    /**
     * Example: "KEYCODE_A" becomes "KEY_A" and then "A". Strings without either prefix are
     * returned unchanged.
     */
    public static String displayKey(String key) {
        if (key == null) return "未绑定";
        if (key.startsWith("KEYCODE_")) key = "KEY_" + key.substring("KEYCODE_".length());
        if (key.startsWith("KEY_")) key = key.substring(4);
        return key;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("id", id);
        object.put("type", type);
        object.put("name", name);
        object.put("x", x);
        object.put("y", y);
        object.put("targetX", targetX);
        object.put("targetY", targetY);
        object.put("toX", toX);
        object.put("toY", toY);
        object.put("duration", durationMs);
        object.put("interval", intervalMs);
        object.put("touchMode", touchMode);
        object.put("triggerMode", triggerMode);
        object.put("blockTouch", blockTouch);
        object.put("shadowSize", shadowSizeDp);
        object.put("shadowAlpha", shadowAlphaPercent);
        object.put("triggerKeys", new JSONArray(triggerKeys));
        object.put("terminateKeys", new JSONArray(terminateKeys));
        JSONArray actionArray = new JSONArray();
        for (ComboAction action : actions) actionArray.put(action.toJson());
        object.put("actions", actionArray);
        return object;
    }

    /**
     * Defaults match ConfigStore's global shadow defaults of 68 dp and 72 %.
     */
    public static ComponentConfig fromJson(JSONObject object) {
        return fromJson(object, 68f, 72);
    }

    public static ComponentConfig fromJson(JSONObject object, float defaultShadowSizeDp, int defaultShadowAlphaPercent) {
        ComponentConfig component = new ComponentConfig();
        component.id = object.optString("id", UUID.randomUUID().toString());
        component.type = object.optInt("type", NORMAL_TOUCH);
        // type must be read first, because the fallback name comes from title().
        component.name = object.optString("name", component.title());
        component.x = clamp((float) object.optDouble("x", 0.50));
        component.y = clamp((float) object.optDouble("y", 0.50));
        // Without a stored target, move it off-centre when the component itself sits at the centre.
        component.targetX = object.has("targetX")
                ? clamp((float) object.optDouble("targetX", 0.50))
                : (Math.abs(component.x - 0.50f) < 0.02f ? 0.68f : 0.50f);
        component.targetY = object.has("targetY") ? clamp((float) object.optDouble("targetY", 0.50)) : 0.50f;
        component.toX = clamp((float) object.optDouble("toX", 0.70));
        component.toY = clamp((float) object.optDouble("toY", 0.50));
        // Duration and interval have a floor of 1 ms, so zero or negative values become 1.
        component.durationMs = Math.max(1, object.optInt("duration", 100));
        component.intervalMs = Math.max(1, object.optInt("interval", 100));
        // Not validated; unknown values fall through to the default labels.
        component.touchMode = object.optInt("touchMode", TOUCH_HOLD);
        component.triggerMode = object.optInt("triggerMode", TRIGGER_PRESS);
        component.blockTouch = object.optBoolean("blockTouch", false);
        // Same ranges as ConfigStore.saveShadowAppearance: 44..110 dp and 30..100 %.
        component.shadowSizeDp = clampShadowSize((float) object.optDouble("shadowSize", defaultShadowSizeDp));
        component.shadowAlphaPercent = clampShadowAlpha(object.optInt("shadowAlpha", defaultShadowAlphaPercent));
        readStrings(object.optJSONArray("triggerKeys"), component.triggerKeys);
        readStrings(object.optJSONArray("terminateKeys"), component.terminateKeys);
        JSONArray actionArray = object.optJSONArray("actions");
        if (actionArray != null) {
            for (int i = 0; i < actionArray.length(); i++) {
                JSONObject actionObject = actionArray.optJSONObject(i);
                // Entries that are not objects are skipped, and the order of the rest is kept.
                if (actionObject != null) component.actions.add(ComboAction.fromJson(actionObject));
            }
        }
        return component;
    }

    /**
     * Appends to output without clearing it. Empty entries are dropped, but duplicates are kept.
     */
    private static void readStrings(JSONArray array, List<String> output) {
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) {
            String value = array.optString(i, "");
            if (!value.isEmpty()) output.add(value);
        }
    }

    private static float clamp(float value) { return Math.max(0f, Math.min(1f, value)); }

    public static float clampShadowSize(float value) {
        return Math.max(44f, Math.min(110f, value));
    }

    public static int clampShadowAlpha(int value) {
        return Math.max(30, Math.min(100, value));
    }
}
