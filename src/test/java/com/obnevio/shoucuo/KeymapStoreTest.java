/*
 * Robolectric tests for keymap storage and component JSON. They cover creation of the starter
 * keymap on first load, save and replace by id, falling back when the active id is unknown, how
 * component and action fields are defaulted and clamped, label text, and how the saved shadow
 * appearance is clamped, broadcast to the app's own package and used as the default for stored
 * components.
 */
package com.obnevio.shoucuo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.DemoStart;

@RunWith(RobolectricTestRunner.class)
public class KeymapStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void firstLoadCreatesAndSavesTheStarterKeymap() {
        // On an empty store, the first load creates one starter keymap with a three-step macro and
        // makes it active.
        List<KeymapConfig> configs = ConfigStore.loadConfigs(context);
        assertEquals(1, configs.size());
        ComponentConfig macro = configs.get(0).components.get(0);
        assertEquals(ComponentConfig.MACRO, macro.type);
        assertEquals("示例三连招", macro.name);
        assertEquals(3, macro.actions.size());
        assertEquals(ComboAction.TYPE_SLEEP, macro.actions.get(1).type);
        assertEquals(configs.get(0).id, ConfigStore.getActiveId(context));
        // A second load returns the same id, so the starter was saved rather than made anew each
        // time.
        assertEquals(configs.get(0).id, ConfigStore.loadConfigs(context).get(0).id);
    }

    @Test
    public void savedKeymapsLoadBackEqualAndReplaceById() throws Exception {
        String starterId = ConfigStore.getActiveConfig(context).id;
        KeymapConfig keymap = new KeymapConfig();
        ComponentConfig swipe = new ComponentConfig();
        swipe.type = ComponentConfig.SWIPE_TOUCH;
        swipe.triggerKeys.add("KEYCODE_W");
        swipe.actions.add(new ComboAction(ComboAction.TYPE_AIMING_RECOGNITION));
        keymap.components.add(swipe);
        // A keymap with a new id is appended after the starter and becomes active.
        ConfigStore.saveActiveConfig(context, keymap);

        List<KeymapConfig> loaded = ConfigStore.loadConfigs(context);
        assertEquals(2, loaded.size());
        // The loaded keymap's JSON must equal the saved one's, so every field survives the round
        // trip.
        assertEquals(keymap.toJson().toString(), loaded.get(1).toJson().toString());
        assertEquals(keymap.id, ConfigStore.getActiveConfig(context).id);

        keymap.components.clear();
        // Saving under the same id replaces the entry, so the count stays at 2.
        ConfigStore.saveActiveConfig(context, keymap);
        loaded = ConfigStore.loadConfigs(context);
        assertEquals(2, loaded.size());
        assertTrue(loaded.get(1).components.isEmpty());

        // An active id that matches no keymap falls back to the first one and is rewritten to its
        // id.
        ConfigStore.setActiveId(context, "gone");
        assertEquals(starterId, ConfigStore.getActiveConfig(context).id);
        assertEquals(starterId, ConfigStore.getActiveId(context));
    }

    @Test
    public void jsonDefaultsAndClamps() throws Exception {
        ComponentConfig component = ComponentConfig.fromJson(new JSONObject(
                "{\"type\":11,\"x\":1.5,\"y\":-2,\"toX\":3,\"duration\":0,\"interval\":-5,"
                        + "\"shadowSize\":500,\"shadowAlpha\":1,\"triggerKeys\":[\"\",\"KEY_Q\",\"KEY_Q\"],"
                        + "\"actions\":[{\"type\":5,\"duration\":40},7,{\"duration\":-1}]}"));
        assertEquals("宏设置", component.name);
        // Positions are clamped to 0..1: 1.5 becomes 1 and -2 becomes 0.
        assertEquals(1f, component.x, 0f);
        assertEquals(0f, component.y, 0f);
        assertEquals(1f, component.toX, 0f);
        // The targetX default depends on x. Here, with x clamped to 1, it is 0.50; for x 0.51
        // below it is 0.68.
        assertEquals(0.50f, component.targetX, 0f);
        // A duration of 0 and an interval of -5 are both raised to 1.
        assertEquals(1, component.durationMs);
        assertEquals(1, component.intervalMs);
        // A shadow size of 500 is lowered to 110, and an alpha of 1 is raised to 30.
        assertEquals(110f, component.shadowSizeDp, 0f);
        assertEquals(30, component.shadowAlphaPercent);
        // The empty key is dropped, and the duplicate "KEY_Q" is kept once.
        assertEquals(2, component.triggerKeys.size());
        // The non-object entry 7 is dropped. The type-5 action's 40 ms is raised to 100, and -1 is
        // raised to 1.
        assertEquals(2, component.actions.size());
        assertEquals(100, component.actions.get(0).durationMs);
        assertEquals(1, component.actions.get(1).durationMs);
        // A type-5 action without a duration gets 650.
        assertEquals(650, ComboAction.fromJson(new JSONObject("{\"type\":5}")).durationMs);

        ComponentConfig centred = ComponentConfig.fromJson(new JSONObject("{\"x\":0.51}"));
        assertEquals(0.68f, centred.targetX, 0f);
        assertEquals("点击按键", centred.name);
        assertEquals(68f, centred.shadowSizeDp, 0f);
        // Each component parsed without an id gets a new random one.
        assertNotEquals(centred.id, ComponentConfig.fromJson(new JSONObject("{}")).id);
    }

    @Test
    public void labels() {
        ComponentConfig component = new ComponentConfig();
        assertEquals("影子触发", component.triggerLabel());
        component.triggerKeys.add("KEYCODE_SHIFT_LEFT");
        component.triggerKeys.add("KEY_A");
        component.triggerKeys.add("BTN_X");
        // "KEYCODE_" and "KEY_" prefixes are stripped, "BTN_" is kept, and keys are joined with "
        // + ".
        assertEquals("SHIFT_LEFT + A + BTN_X", component.triggerLabel());
        assertEquals("未绑定", ComponentConfig.joinKeys(new ArrayList<>()));
        // An unknown touch mode of 99 still maps to a label.
        component.touchMode = 99;
        component.triggerMode = ComponentConfig.TRIGGER_CYCLE;
        assertEquals("持续长按", component.touchModeLabel());
        assertEquals("按住循环", component.triggerModeLabel());
        // An unknown action type of 42 gets the tap title.
        assertEquals("点击", new ComboAction(42).title());
        assertEquals("等待 OpenCV 模板命中，超时 100ms", new ComboAction(ComboAction.TYPE_AIMING_RECOGNITION).description());
    }

    @Test
    public void shadowAppearanceIsClampedBroadcastAndUsedAsTheFallback() throws Exception {
        List<Intent> received = new ArrayList<>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) { received.add(intent); }
        }, new IntentFilter(ConfigStore.ACTION_APPEARANCE_CHANGED), Context.RECEIVER_NOT_EXPORTED);
        // 20 dp is raised to 44, and 101% is lowered to 100.
        ConfigStore.saveShadowAppearance(context, 20f, 101);
        // Idling delivers the appearance broadcast to the receiver.
        DemoStart.idle();
        assertEquals(44f, ConfigStore.getShadowSizeDp(context), 0f);
        assertEquals(100, ConfigStore.getShadowAlphaPercent(context));
        assertEquals(1, received.size());
        // The broadcast is limited to the app's own package.
        assertEquals(context.getPackageName(), received.get(0).getPackage());

        // Writes a raw stored keymap whose component has no shadow fields, bypassing
        // `ConfigStore`'s save.
        context.getSharedPreferences("shoucuo_configs_v2", Context.MODE_PRIVATE).edit()
                .putString("configs", "[{\"id\":\"k\",\"components\":[{\"x\":0.2}]}]").commit();
        ComponentConfig component = ConfigStore.getActiveConfig(context).components.get(0);
        // The component takes the saved appearance as its fallback instead of the built-in
        // defaults.
        assertEquals(44f, component.shadowSizeDp, 0f);
        assertEquals(100, component.shadowAlphaPercent);
    }
}
