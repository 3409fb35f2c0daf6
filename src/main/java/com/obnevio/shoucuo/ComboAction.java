package com.obnevio.shoucuo;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One step of a macro. Values read from JSON are not clamped, unlike ComponentConfig positions.
 */
public final class ComboAction {
    /**
     * These numbers are stored in JSON, so renumbering changes the meaning of saved macros.
     */
    public static final int TYPE_PRESS = 0;
    public static final int TYPE_RELEASE = 1;
    public static final int TYPE_CLICK = 2;
    public static final int TYPE_SLEEP = 3;
    public static final int TYPE_SWIPE = 4;
    public static final int TYPE_AIMING_RECOGNITION = 5;

    public String id = UUID.randomUUID().toString();
    public int type = TYPE_CLICK;
    public float x = 0.50f;
    public float y = 0.50f;
    public float toX = 0.70f;
    public float toY = 0.50f;
    public int durationMs = 100;

    public ComboAction() {}
    public ComboAction(int type) { this.type = type; }

    /**
     * Unknown type values display as a click.
     */
    public String title() {
        switch (type) {
            case TYPE_PRESS: return "按下";
            case TYPE_RELEASE: return "抬起";
            case TYPE_SLEEP: return "等待";
            case TYPE_SWIPE: return "滑动";
            case TYPE_AIMING_RECOGNITION: return "开镜识别";
            default: return "点击";
        }
    }

    public String description() {
        switch (type) {
            case TYPE_PRESS: return "在画面所选位置按下";
            case TYPE_RELEASE: return "在上次按下位置抬起";
            case TYPE_SLEEP: return durationMs + " 毫秒";
            case TYPE_SWIPE: return "从画面所选起点滑到终点，" + durationMs + "ms";
            case TYPE_AIMING_RECOGNITION: return "等待 OpenCV 模板命中，超时 " + durationMs + "ms";
            default: return "在画面所选位置点击 " + durationMs + "ms";
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("id", id);
        object.put("type", type);
        object.put("x", x);
        object.put("y", y);
        object.put("toX", toX);
        object.put("toY", toY);
        object.put("duration", durationMs);
        return object;
    }

    /**
     * Missing fields take the field defaults. A missing id gets a new random one on every load.
     */
    public static ComboAction fromJson(JSONObject object) {
        ComboAction action = new ComboAction();
        action.id = object.optString("id", UUID.randomUUID().toString());
        action.type = object.optInt("type", TYPE_CLICK);
        action.x = (float) object.optDouble("x", 0.50);
        action.y = (float) object.optDouble("y", 0.50);
        action.toX = (float) object.optDouble("toX", 0.70);
        action.toY = (float) object.optDouble("toY", 0.50);
        // Duration floor is 1 ms, so zero or negative values become 1.
        action.durationMs = Math.max(1, object.optInt("duration", 100));
        // Recognition steps get their own default (650) and floor (100), overriding the line
        // above; a stored 40 becomes 100.
        if (action.type == TYPE_AIMING_RECOGNITION) action.durationMs = Math.max(100, object.optInt("duration", 650));
        return action;
    }
}
