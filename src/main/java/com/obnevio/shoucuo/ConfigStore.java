package com.obnevio.shoucuo;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores every keymap as one JSON string in SharedPreferences, together with the active id and the
 * global shadow appearance.
 */
public final class ConfigStore {
    private static final String PREFS = "shoucuo_configs_v2";
    private static final String CONFIGS = "configs";
    private static final String ACTIVE_ID = "active_id";
    private static final String SHADOW_SIZE_DP = "shadow_size_dp";
    private static final String SHADOW_ALPHA = "shadow_alpha";
    public static final String ACTION_APPEARANCE_CHANGED =
            "com.obnevio.shoucuo.ACTION_APPEARANCE_CHANGED";

    private ConfigStore() {}

    public static List<KeymapConfig> loadConfigs(Context context) {
        String json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(CONFIGS, "");
        List<KeymapConfig> configs = new ArrayList<>();
        if (!json.isEmpty()) {
            // Global shadow values act as fallbacks for components that have none stored.
            float shadowSize = getShadowSizeDp(context);
            int shadowAlpha = getShadowAlphaPercent(context);
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.optJSONObject(i);
                    if (object != null) configs.add(KeymapConfig.fromJson(object, shadowSize, shadowAlpha));
                }
            } catch (JSONException ignored) {}
        }
        if (configs.isEmpty()) {
            // Guarantees a non-empty list, so callers may use get(0).
            configs.add(createStarterConfig());
            saveConfigs(context, configs, configs.get(0).id);
        }
        return configs;
    }

    public static void saveConfigs(Context context, List<KeymapConfig> configs, String activeId) {
        JSONArray array = new JSONArray();
        for (KeymapConfig config : configs) {
            // A config that fails to serialise is left out of storage without notice.
            try { array.put(config.toJson()); } catch (JSONException ignored) {}
        }
        // apply() writes to disk in the background, but reads through the same preferences see the
        // new values immediately.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(CONFIGS, array.toString())
                .putString(ACTIVE_ID, activeId)
                .apply();
    }

    public static String getActiveId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(ACTIVE_ID, "");
    }

    public static void setActiveId(Context context, String id) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(ACTIVE_ID, id).apply();
    }

    public static float getShadowSizeDp(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getFloat(SHADOW_SIZE_DP, 68f);
    }

    public static int getShadowAlphaPercent(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt(SHADOW_ALPHA, 72);
    }

    /**
     * Values are clamped before storing. The broadcast is limited to this package.
     */
    public static void saveShadowAppearance(Context context, float sizeDp, int alphaPercent) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putFloat(SHADOW_SIZE_DP, Math.max(44f, Math.min(110f, sizeDp)))
                .putInt(SHADOW_ALPHA, Math.max(30, Math.min(100, alphaPercent)))
                .apply();
        Intent intent = new Intent(ACTION_APPEARANCE_CHANGED)
                .setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static KeymapConfig getActiveConfig(Context context) {
        List<KeymapConfig> configs = loadConfigs(context);
        String activeId = getActiveId(context);
        for (KeymapConfig config : configs) if (config.id.equals(activeId)) return config;
        // An unknown or empty active id falls back to the first config and saves that choice.
        setActiveId(context, configs.get(0).id);
        return configs.get(0);
    }

    /**
     * Reloads from storage, then replaces by id or appends, and marks the result active. Other
     * configs are written back from their stored copies, not from any in-memory edits.
     */
    public static void saveActiveConfig(Context context, KeymapConfig active) {
        List<KeymapConfig> configs = loadConfigs(context);
        boolean replaced = false;
        for (int i = 0; i < configs.size(); i++) if (configs.get(i).id.equals(active.id)) { configs.set(i, active); replaced = true; break; }
        if (!replaced) configs.add(active);
        saveConfigs(context, configs, active.id);
    }

    /**
     * A single macro: press at (0.82, 0.78), wait 90 ms, then release.
     */
    private static KeymapConfig createStarterConfig() {
        KeymapConfig config = new KeymapConfig();
        ComponentConfig macro = new ComponentConfig();
        macro.type = ComponentConfig.MACRO;
        macro.name = "示例三连招";
        macro.triggerMode = ComponentConfig.TRIGGER_PRESS;
        macro.x = 0.93f;
        macro.y = 0.24f;
        macro.durationMs = 70;
        ComboAction tap = new ComboAction(ComboAction.TYPE_PRESS);
        tap.x = 0.82f;
        tap.y = 0.78f;
        macro.actions.add(tap);
        ComboAction sleep = new ComboAction(ComboAction.TYPE_SLEEP);
        sleep.durationMs = 90;
        macro.actions.add(sleep);
        macro.actions.add(new ComboAction(ComboAction.TYPE_RELEASE));
        config.components.add(macro);
        return config;
    }
}
