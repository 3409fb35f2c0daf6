/*
 * Converts a keymap to and from JSON as an id plus an ordered array of components. `toJson` writes
 * each component's own JSON in list order. `fromJson` rebuilds the list and passes the two shadow
 * defaults to every `ComponentConfig.fromJson` call.
 */
package com.obnevio.shoucuo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One keymap: its id and its mapped components. The shadow fallbacks passed to fromJson reach
 * every component that has none stored.
 */
public final class KeymapConfig {
    /**
     * A fresh random id is made for every instance. `fromJson` replaces it with the stored id when
     * one exists.
     */
    public String id = UUID.randomUUID().toString();
    public final List<ComponentConfig> components = new ArrayList<>();

    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("id", id);
        JSONArray componentArray = new JSONArray();
        // Components are written in list order, and `fromJson` adds them back in array order, so a
        // round trip keeps the order.
        for (ComponentConfig component : components) componentArray.put(component.toJson());
        object.put("components", componentArray);
        return object;
    }

    public static KeymapConfig fromJson(JSONObject object, float defaultShadowSizeDp, int defaultShadowAlphaPercent) {
        KeymapConfig config = new KeymapConfig();
        // When "id" is absent, the random id from construction is kept, so a stored keymap without
        // one gets a new id on every load.
        config.id = object.optString("id", config.id);
        JSONArray componentArray = object.optJSONArray("components");
        // A missing "components" array gives an empty keymap rather than an error.
        if (componentArray != null) {
            for (int i = 0; i < componentArray.length(); i++) {
                JSONObject componentObject = componentArray.optJSONObject(i);
                // Array entries that are not objects are skipped, so they leave no gap in the
                // list.
                if (componentObject != null) {
                    config.components.add(ComponentConfig.fromJson(componentObject, defaultShadowSizeDp, defaultShadowAlphaPercent));
                }
            }
        }
        return config;
    }
}
