/*
 * Tests for KeyboardConfigUtils' VX key configs, parsed from JSON with Gson. buildConfigJson gives
 * a default config that passes the validity check and flattens through buildHexMap into a
 * 260-field list for the device, laid out as header fields, composite-key slots and then single
 * keys. Other tests cover rejection of configs of the wrong shape, conversion of the legacy format
 * into config1, removal of all-zero key entries, and how descriptions are extracted and put back
 * onto keys.
 */
package com.zenverex.ota.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.zenverex.ota.entity.ConfigBean;
import com.zenverex.ota.entity.ContentBean;
import com.zenverex.ota.entity.VXNewkeyboardConfigContent;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The VX key-config rules: defaults, the frame written to the device, conversion and descriptions. */
public class KeyboardConfigUtilsTest {

    private static VXNewkeyboardConfigContent parse(String json) {
        return new Gson().fromJson(json, VXNewkeyboardConfigContent.class);
    }

    @Test
    public void defaultConfigIsValidAndFlattensTo260Fields() {
        // The second argument becomes the slot of the built config.
        VXNewkeyboardConfigContent config = parse(KeyboardConfigUtils.buildConfigJson(0, 3));
        assertEquals(3, config.getSlot());
        assertTrue(KeyboardConfigUtils.isConfig1Valid(config));

        HashMap<Integer, List<String>> hex = KeyboardConfigUtils.buildHexMap(config);
        List<String> fields = hex.get(0);
        assertEquals(260, fields.size());
        // shortcut key, delay, shortcut mode, ads mode, sensitivity, ads parameters, ads key
        assertEquals("00 00 00 00 0a 0a 0a f1", String.join(" ", fields.subList(0, 8)));
        // after 100 header fields: two composite keys padded to ten, then the single keys
        assertEquals("17 0a b1 00", String.join(" ", fields.subList(100, 104)));
        // Ten composite slots of four fields fill positions 100 to 139; the two default keys take
        // 100 to 107, so 108 is the first padding field and the single keys start at 140.
        assertEquals("00", fields.get(108));
        assertEquals("1a 00 c4 00", String.join(" ", fields.subList(140, 144)));
        // Only the first list gets fields here; the second is left empty.
        assertTrue(hex.get(1).isEmpty());
    }

    @Test
    public void configsOfAnotherShapeAreRejected() {
        assertFalse(KeyboardConfigUtils.isValidConfig(null));
        assertFalse(KeyboardConfigUtils.isValidConfig(KeyboardConfigUtils.createEmptyConfig()));
        ConfigBean bean = new ConfigBean();
        KeyboardConfigUtils.initConfig(0, bean, "a", 0);
        // Removing one mouse-curve point is enough to make an otherwise initialised bean invalid.
        bean.getMouse_curve().remove(0);
        assertFalse(KeyboardConfigUtils.isValidConfig(bean));

        VXNewkeyboardConfigContent disabled = parse(KeyboardConfigUtils.buildConfigJson(0, 1));
        disabled.getConfig1().setEnabled(0);
        // A disabled config1 flattens to no fields at all.
        assertTrue(KeyboardConfigUtils.buildHexMap(disabled).get(0).isEmpty());
    }

    @Test
    public void legacyConfigConvertsToConfig1() {
        String legacy = "{\"mouse\":\"12\",\"mirror\":\"7\",\"mirrorType\":\"2\",\"smooth\":\"x\","
                + "\"content\":[{\"btn\":\"04\",\"gamepadbtn1\":\"b1\",\"gamepadbtn2\":\"00\",\"describe\":\"jump\"},"
                + "{\"btn\":\"00\",\"gamepadbtn1\":\"00\",\"gamepadbtn2\":\"00\"}]}";
        // The legacy mouse value "12" becomes hex "0c", mirror "7" becomes the first ads
        // parameter, a non-numeric smooth value does not stop the conversion, and the all-zero
        // content entry is dropped, leaving one single key.
        ConfigBean bean = parse(KeyboardConfigUtils.convertContent(legacy, 0, 1, 2)).getConfig1();
        assertEquals("0c", bean.getMouse_sensitivity());
        assertEquals(7, (int) bean.getAds_parameters().get(0));
        assertEquals(0, bean.getAds_shutcut_mode());
        assertEquals(100, (int) bean.getMouse_AC().get(2));
        assertEquals(1, bean.getSingle_key().size());
        ContentBean key = bean.getSingle_key().get(0);
        // btn becomes b1 and gamepadbtn1 becomes g1, and the describe text carries over.
        assertEquals("04 00 b1 00 jump", key.getB1() + " " + key.getB2() + " " + key.getG1() + " " + key.getG2() + " " + key.getDes());

        // With 2 as the third argument the legacy text comes back unchanged when the last argument
        // is 2, and null when it is 1.
        assertEquals(legacy, KeyboardConfigUtils.convertContent(legacy, 0, 2, 2));
        assertNull(KeyboardConfigUtils.convertContent(legacy, 0, 2, 1));
    }

    @Test
    public void allZeroEntriesAreDroppedAndANullKeyCodeThrows() {
        VXNewkeyboardConfigContent config = parse(KeyboardConfigUtils.buildConfigJson(0, 1));
        List<ContentBean> keys = config.getConfig1().getComposite_key();
        keys.add(0, content("00", "00", "00", "00"));
        keys.add(content("00", null, "00", "00"));
        KeyboardConfigUtils.removeEmptyEntries(config);
        // Two default keys plus two added make four; only the all-zero entry at the front goes, so
        // the entry with a null b2 is kept and three remain.
        assertEquals(3, keys.size());
        assertEquals("17", keys.get(0).getB1());

        keys.add(content(null, "00", "00", "00"));
        // A null b1 is not skipped: the removal throws NullPointerException.
        assertThrows(NullPointerException.class, () -> KeyboardConfigUtils.removeEmptyEntries(config));
    }

    @Test
    public void descriptionsFollowTheirKeysWithCompositeKeysWinning() {
        VXNewkeyboardConfigContent config = parse(KeyboardConfigUtils.buildConfigJson(0, 1));
        ConfigBean bean = config.getConfig1();
        bean.getSingle_key().get(0).setDes("up");
        bean.getComposite_key().set(0, content("1a", "00", "c4", "00"));
        bean.getComposite_key().get(0).setDes("combo");

        // Descriptions are captured here, then the keys are changed before they are put back.
        HashMap<String, LinkedTreeMap<String, String>> des = KeyboardConfigUtils.extractDescriptions(config);
        bean.getSingle_key().get(0).setDes(null);
        bean.getSingle_key().get(1).setDes("lost");
        KeyboardConfigUtils.applyDescriptions(config, des);

        // Composite key 0 now has the same codes as single key 0 (1a 00 c4 00), and its "combo"
        // wins over the "up" that single key had.
        assertEquals("combo", bean.getSingle_key().get(0).getDes());
        // "lost" was set after extraction, and applying the captured descriptions clears it to
        // null.
        assertNull(bean.getSingle_key().get(1).getDes());
    }

    private static ContentBean content(String b1, String b2, String g1, String g2) {
        // The description is left unset.
        ContentBean bean = new ContentBean();
        bean.setB1(b1);
        bean.setB2(b2);
        bean.setG1(g1);
        bean.setG2(g2);
        return bean;
    }
}
