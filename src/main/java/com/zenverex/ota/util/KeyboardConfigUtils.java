/*
 * Manages the five ConfigBean slots of a VXNewkeyboardConfigContent. It fills beans with defaults,
 * checks that their list fields have the sizes the encoder indexes into, strips all-zero key
 * entries, and flattens each slot into two-character hex strings keyed 0 to 4. Key descriptions
 * travel separately: extractDescriptions gathers them per slot under the string keys "0" to "4",
 * and applyDescriptions writes them back by matching keys built by KeyMapConfig.buildCompositeKey
 * from g1, g2, b1 and b2. convertContent upgrades version 1 JSON into this layout, placing the
 * result in the first slot.
 */
package com.zenverex.ota.util;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.zenverex.ota.entity.ConfigBean;
import com.zenverex.ota.entity.ContentBean;
import com.zenverex.ota.entity.VXNewkeyboardConfigContent;
import com.zenverex.ota.entity.VXkeyboardConfigContent;
import com.zenverex.ota.sdk.KeyMapConfig;
import com.zenverex.ota.sdk.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeyboardConfigUtils {
    /**
     * The required sizes match the indexes toHexList reads (five mouse AC values, four ADS AC
     * values, 32 points per curve), so a bean that passes can be encoded without an index error.
     * The key lists are not checked because the encoder pads or cuts them. Beans from
     * applyDefaults pass, while the empty lists from createEmptyConfig fail.
     */
    public static boolean isValidConfig(ConfigBean bean) {
        return bean != null
                && bean.getMouse_sensitivity() != null
                && bean.getConfig_shutcut_key() != null && bean.getConfig_shutcut_key().size() == 2
                && bean.getAds_key() != null && bean.getAds_key().size() == 2
                && bean.getAds_parameters() != null && bean.getAds_parameters().size() == 2
                && bean.getMouse_AC() != null && bean.getMouse_AC().size() == 5
                && bean.getAds_AC() != null && bean.getAds_AC().size() == 4
                && bean.getMouse_curve() != null && bean.getMouse_curve().size() == 32
                && bean.getAds_curve() != null && bean.getAds_curve().size() == 32;
    }

    /**
     * Each of the five slots is cleaned in place; a null container or a null slot is skipped.
     */
    public static void removeEmptyEntries(VXNewkeyboardConfigContent obj) {
        if (obj != null) {
            cleanBean(obj.getConfig1());
            cleanBean(obj.getConfig2());
            cleanBean(obj.getConfig3());
            cleanBean(obj.getConfig4());
            cleanBean(obj.getConfig5());
        }
    }

    private static void cleanBean(ConfigBean bean) {
        if (bean != null) {
            removeEmptyContent(bean.getComposite_key());
            removeEmptyContent(bean.getSingle_key());
        }
    }

    /**
     * Entries must be non-null with non-null b1, g1 and g2; only b2 is compared null-safely. After
     * a removal, i is stepped back so the element that shifted into index i is checked too. For
     * example, [zero entry, zero entry, X] loses both zero entries and keeps X.
     */
    private static void removeEmptyContent(List<ContentBean> list) {
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                ContentBean de = list.get(i);
                String b1 = de.getB1();
                String b2 = de.getB2();
                String g1 = de.getG1();
                String g2 = de.getG2();
                if (b1.equals("00") && "00".equals(b2)
                        && g1.equals("00") && g2.equals("00")) {
                    list.remove(i);
                    i--;
                    Logger.log("VXkeyboardConfigContent", "content remove " + i);
                }
            }
        }
    }

    /**
     * A null container gives an empty map; otherwise all five keys are present, with an empty list
     * for a disabled, invalid or null slot.
     */
    public static HashMap<Integer, List<String>> buildHexMap(VXNewkeyboardConfigContent obj) {
        HashMap<Integer, List<String>> map = new HashMap<>();
        if (obj != null) {
            map.put(0, toHexList(obj.getConfig1()));
            map.put(1, toHexList(obj.getConfig2()));
            map.put(2, toHexList(obj.getConfig3()));
            map.put(3, toHexList(obj.getConfig4()));
            map.put(4, toHexList(obj.getConfig5()));
        }
        return map;
    }

    /**
     * Flattens one config into two-character hex fields in a fixed order. The header, curves and
     * 16 pad fields come to 100 fields, 10 composite keys add 40, and 30 single keys add 120, for
     * 260 in all. A disabled or invalid bean gives an empty list rather than a partial one.
     */
    private static List<String> toHexList(ConfigBean bean) {
        List<String> list = new ArrayList<>();
        if (bean != null) {
            if (bean.getEnabled() != 0) {
                if (isValidConfig(bean)) {
                    // Only the first shortcut key, and below it the first ADS key, are written.
                    // Mouse sensitivity and the key fields are already hex strings and go in as
                    // they are, while int fields pass through %02x: 10 becomes "0a", and the
                    // result stays two digits only for values 0 to 255.
                    list.add(bean.getConfig_shutcut_key().get(0));
                    list.add(String.format("%02x", bean.getGamepad_delay()));
                    // Shortcut mode is narrowed to 0 or 1 and ADS mode to 0, 1 or 2; any other
                    // value, for example 5, is written as "00".
                    list.add(String.format("%02x", bean.getConfig_shutcut_mode() == 1 ? 1 : 0));
                    list.add(String.format("%02x", bean.getAds_shutcut_mode() == 1 ? 1 : bean.getAds_shutcut_mode() == 2 ? 2 : 0));
                    list.add(bean.getMouse_sensitivity());
                    list.add(String.format("%02x", bean.getAds_parameters().get(0)));
                    list.add(String.format("%02x", bean.getAds_parameters().get(1)));
                    list.add(bean.getAds_key().get(0));
                    list.add("00");
                    list.add(String.format("%02x", bean.getL_dead_rate()));
                    list.add(String.format("%02x", bean.getR_dead_rate()));
                    for (int i = 0; i < 5; i++) {
                        list.add(String.format("%02x", bean.getMouse_AC().get(i)));
                    }
                    for (int i = 0; i < 4; i++) {
                        list.add(String.format("%02x", bean.getAds_AC().get(i)));
                    }
                    for (int i = 0; i < 32; i++) {
                        list.add(String.format("%02x", bean.getMouse_curve().get(i)));
                    }
                    for (int i = 0; i < 32; i++) {
                        list.add(String.format("%02x", bean.getAds_curve().get(i)));
                    }
                    // The key tables start at field 100, right after this padding: eleven header
                    // fields, nine AC values and 64 curve points make 84 fields before it.
                    for (int i = 0; i < 16; i++) {
                        list.add("00");
                    }
                    // Composite keys fill exactly ten four-field records. Entries past the tenth
                    // are left out, and a null, short or missing list is padded with "00" records,
                    // so the single-key table always starts at field 140.
                    if (bean.getComposite_key() == null) {
                        for (int i = 0; i < 40; i++) {
                            list.add("00");
                        }
                    } else {
                        for (int i = 0; i < 10; i++) {
                            if (i < bean.getComposite_key().size()) {
                                ContentBean de = bean.getComposite_key().get(i);
                                if (de != null) {
                                    list.add(de.getB1());
                                    list.add(de.getB2());
                                    list.add(de.getG1());
                                    list.add(de.getG2());
                                } else {
                                    list.add("00");
                                    list.add("00");
                                    list.add("00");
                                    list.add("00");
                                }
                            } else {
                                list.add("00");
                                list.add("00");
                                list.add("00");
                                list.add("00");
                            }
                        }
                    }
                    // Single keys likewise fill thirty records, fields 140 to 259.
                    if (bean.getSingle_key() == null) {
                        for (int i = 0; i < 120; i++) {
                            list.add("00");
                        }
                    } else {
                        for (int i = 0; i < 30; i++) {
                            if (i < bean.getSingle_key().size()) {
                                ContentBean de = bean.getSingle_key().get(i);
                                if (de != null) {
                                    list.add(de.getB1());
                                    list.add(de.getB2());
                                    list.add(de.getG1());
                                    list.add(de.getG2());
                                } else {
                                    list.add("00");
                                    list.add("00");
                                    list.add("00");
                                    list.add("00");
                                }
                            } else {
                                list.add("00");
                                list.add("00");
                                list.add("00");
                                list.add("00");
                            }
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * des must be non-null when config is; a slot whose index has no entry in des keeps its
     * descriptions untouched.
     */
    public static void applyDescriptions(VXNewkeyboardConfigContent config, HashMap<String, LinkedTreeMap<String, String>> des) {
        if (config != null) {
            applyDescriptionsToBean(config.getConfig1(), des.get("0"));
            applyDescriptionsToBean(config.getConfig2(), des.get("1"));
            applyDescriptionsToBean(config.getConfig3(), des.get("2"));
            applyDescriptionsToBean(config.getConfig4(), des.get("3"));
            applyDescriptionsToBean(config.getConfig5(), des.get("4"));
        }
    }

    public static void applyDescriptionsToBean(ConfigBean bean, Map<String, String> des) {
        if (bean != null && des != null) {
            assignDescriptions(des, bean.getComposite_key());
            assignDescriptions(des, bean.getSingle_key());
        }
    }

    /**
     * Only enabled slots get an entry, so the index of a disabled slot is absent from the map and
     * applyDescriptions later leaves that slot alone.
     */
    public static HashMap<String, LinkedTreeMap<String, String>> extractDescriptions(VXNewkeyboardConfigContent obj) {
        HashMap<String, LinkedTreeMap<String, String>> map = new HashMap<>();
        if (obj != null) {
            putDescriptions(obj.getConfig1(), map, 0);
            putDescriptions(obj.getConfig2(), map, 1);
            putDescriptions(obj.getConfig3(), map, 2);
            putDescriptions(obj.getConfig4(), map, 3);
            putDescriptions(obj.getConfig5(), map, 4);
        }
        return map;
    }

    private static void putDescriptions(ConfigBean bean, HashMap<String, LinkedTreeMap<String, String>> map, int index) {
        if (bean != null && map != null && bean.getEnabled() != 0) {
            LinkedTreeMap<String, String> dm = new LinkedTreeMap<>();
            // Single keys are gathered before composite keys, so when both lists hold an entry
            // with the same four codes, the description of the composite entry wins.
            collectDescriptions(bean.getSingle_key(), dm);
            collectDescriptions(bean.getComposite_key(), dm);
            map.put("" + index, dm);
        }
    }

    /**
     * Every entry must be non-null here, unlike in assignDescriptions, which skips null entries.
     */
    private static void collectDescriptions(List<ContentBean> list, LinkedTreeMap<String, String> dm) {
        if (list != null && dm != null) {
            for (ContentBean bean : list) {
                dm.put(KeyMapConfig.buildCompositeKey(bean.getG1(), bean.getG2(), bean.getB1(), bean.getB2()), bean.getDes());
            }
        }
    }

    /**
     * Every non-null entry is overwritten, so an entry whose codes have no key in dm ends up with
     * a null description.
     */
    private static void assignDescriptions(Map<String, String> dm, List<ContentBean> list) {
        if (list != null && list.size() >= 0) {
            for (ContentBean bean : list) {
                if (bean != null) {
                    bean.setDes(dm.get(KeyMapConfig.buildCompositeKey(bean.getG1(), bean.getG2(), bean.getB1(), bean.getB2())));
                }
            }
        }
    }

    /**
     * Defaults go first because setDefaultKeys only touches the key lists; together they yield an
     * enabled bean that passes isValidConfig.
     */
    public static void initConfig(int fbkey, ConfigBean obj, String configName, int delay) {
        applyDefaults(fbkey, obj, configName, delay);
        setDefaultKeys(fbkey, obj);
    }

    /**
     * Any existing single and composite lists are replaced, not merged. The 26 single entries and
     * 2 composite entries stay under the 30 and 10 records that toHexList writes, so none are
     * dropped when encoding.
     */
    public static void setDefaultKeys(int fbkey, ConfigBean obj) {
        /* default composite key:
         * [{"b1":"17","b2":"0a","g1":"b1","g2":"00"},{"b1":"0a","b2":"05","g1":"b0","g2":"00"}]
         */
        List<ContentBean> list = new ArrayList<>();

        list.add(newContentBean("1a","00","c4","00"));
        list.add(newContentBean("16","00","c5","00"));
        list.add(newContentBean("04","00","c6","00"));
        list.add(newContentBean("07","00","c7","00"));

        list.add(newContentBean("e1","00","bd","00"));
        list.add(newContentBean("f2","00","be","00"));
        list.add(newContentBean("2b","00","bb","00"));
        list.add(newContentBean("29","00","bc","00"));
        list.add(newContentBean("10","00","ba","00"));
        list.add(newContentBean("3b","00","c0","00"));
        list.add(newContentBean("1f","00","c3","00"));
        list.add(newContentBean("1e","00","c2","00"));
        list.add(newContentBean("20","00","c1","00"));
        list.add(newContentBean("09","00","b4","00"));
        list.add(newContentBean("2c","00","b0","00"));
        list.add(newContentBean("15","00","b3","00"));
        list.add(newContentBean("06","00","b1","00"));
        list.add(newContentBean("f1","00","b8","00"));
        list.add(newContentBean("f0","00","b9","00"));
        list.add(newContentBean("14","00","b6","00"));
        list.add(newContentBean("08","00","b7","00"));

        list.add(newContentBean("35","00","bf","00"));
        list.add(newContentBean("f3","00","b7","00"));
        list.add(newContentBean("f4","00","b6","00"));
        list.add(newContentBean("f5","00","c3","00"));
        list.add(newContentBean("f6","00","c0","00"));

        obj.setSingle_key(list);

        list = new ArrayList<>();
        list.add(newContentBean("17","0a","b1","00"));
        list.add(newContentBean("0a","05","b0","00"));
        obj.setComposite_key(list);
    }

    /**
     * Sets every field isValidConfig checks, each as a fresh mutable list of the required size, so
     * convertLegacyContent can overwrite single elements with set without affecting other beans.
     * When encoded, the ADS parameters give "0a","0a" and the mouse AC values 0, 0, 100, 100, 0
     * give "00","00","64","64","00".
     */
    public static void applyDefaults(int fbkey, ConfigBean obj, String configName, int delay) {
        obj.setEnabled(1);
        obj.setConfig_name(configName);

        obj.setConfig_shutcut_mode(0);
        obj.setAds_shutcut_mode(0);
        obj.setMouse_sensitivity("0a");
        obj.setL_dead_rate(0);
        obj.setR_dead_rate(0);

        List<String> config_shutcut_key = new ArrayList<>();
        config_shutcut_key.add("00");
        config_shutcut_key.add("00");
        obj.setConfig_shutcut_key(config_shutcut_key);

        List<String> ads_key = new ArrayList<>();
        ads_key.add("f1");
        ads_key.add("00");
        obj.setAds_key(ads_key);

        List<Integer> ads_parameters = new ArrayList<>();
        ads_parameters.add(0x0A);
        ads_parameters.add(0x0A);
        obj.setAds_parameters(ads_parameters);

        List<Integer> list = new ArrayList<>();
        list.add(0);
        list.add(0);
        list.add(100);
        list.add(100);
        list.add(0);
        obj.setMouse_AC(list);

        list = new ArrayList<>();
        list.add(0);
        list.add(0);
        list.add(100);
        list.add(100);
        obj.setAds_AC(list);

        list = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            list.add(0);
        }
        obj.setMouse_curve(list);

        list = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            list.add(0);
        }
        obj.setAds_curve(list);
    }

    private static ContentBean newContentBean(String b1, String b2, String g1, String g2) {
        ContentBean cb = new ContentBean();
        cb.setB1(b1);
        cb.setB2(b2);
        cb.setG1(g1);
        cb.setG2(g2);
        return cb;
    }

    /**
     * The default bean goes into the first slot only, with a null name and zero delay; the other
     * four slots are left as the new container has them.
     */
    public static String buildConfigJson(int fbkey, int slot) {
        VXNewkeyboardConfigContent obj = new VXNewkeyboardConfigContent();
        ConfigBean bean = new ConfigBean();
        initConfig(fbkey, bean, null, 0);
        obj.setSlot(slot);
        obj.setConfig1(bean);
        return JsonUtil.toJson(obj);
    }

    public static boolean isConfig1Valid(VXNewkeyboardConfigContent obj) {
        return obj != null && isValidConfig(obj.getConfig1());
    }

    /**
     * obj must be non-null; each slot gets its own new bean, so later edits to one slot never
     * reach another.
     */
    public static void resetConfigs(VXNewkeyboardConfigContent obj) {
        ConfigBean bean = new ConfigBean();
        ConfigBean bean2 = new ConfigBean();
        ConfigBean bean3 = new ConfigBean();
        ConfigBean bean4 = new ConfigBean();
        ConfigBean bean5 = new ConfigBean();
        obj.setConfig1(bean);
        obj.setConfig2(bean2);
        obj.setConfig3(bean3);
        obj.setConfig4(bean4);
        obj.setConfig5(bean5);
    }

    /**
     * Equal versions return source unchanged. Version 1 to 2 parses source with Gson into the
     * legacy class and converts it. Any other pair, for example 2 to 1, returns null.
     */
    public static String convertContent(String source, int fbkey, int startVersion, int endVersion) {
        String value = source;
        if (startVersion != endVersion) {
            if (startVersion == 1 && endVersion == 2) {
                Gson gs = new Gson();
                VXkeyboardConfigContent aObj = gs.fromJson(source, VXkeyboardConfigContent.class);
                value = convertLegacyContent(aObj, fbkey, startVersion, endVersion);
            } else {
                value = null;
            }
        }
        return value;
    }

    /*
     * Converts the old config format to the new one.
     * Return the new formatted json string.
     * If no conversion applies, return null.
     */
    public static String convertLegacyContent(VXkeyboardConfigContent obj, int fbkey, int startVersion, int endVersion) {
        String value = null;
        // only support convert from version 1 to version 2
        if (startVersion == 1 && endVersion == 2 && obj != null) {
            obj.clearInvalidData();
            VXNewkeyboardConfigContent newObj = new VXNewkeyboardConfigContent();
            ConfigBean bean = new ConfigBean();
            // Defaults are applied first so each legacy field only overrides its default. A field
            // that is null, empty or not a decimal integer keeps the default, and one bad field
            // does not stop the others.
            applyDefaults(fbkey, bean, null, 0);
            // The legacy mouse value is decimal text re-encoded as two hex digits, for example
            // "16" becomes "10".
            if (obj.getMouse() != null && !obj.getMouse().equals("")) {
                try {
                    // as hex
                    bean.setMouse_sensitivity(String.format("%02x", Integer.parseInt(obj.getMouse())));
                } catch (NumberFormatException nfe) {
                }
            }
            // "10" -> 0x0A
            if (obj.getMirror() != null && !obj.getMirror().equals("")) {
                try {
                    int num = Integer.parseInt(obj.getMirror());
                    bean.getAds_parameters().set(0, num);
                } catch (NumberFormatException nfe) {
                }
            }
            if (obj.getMirrorType() != null && !obj.getMirrorType().equals("")) {
                try {
                    // Only 1 maps to mode 1; every other number, including 2, becomes 0.
                    bean.setAds_shutcut_mode(Integer.parseInt(obj.getMirrorType()) == 1 ? 1 : 0);
                } catch (NumberFormatException nfe) {
                }
            }
            if (obj.getR3dDeadzone() != null && !obj.getR3dDeadzone().equals("")) {
                try {
                    // The legacy deadzone sets only the right dead rate; the left stays 0.
                    int num = Integer.parseInt(obj.getR3dDeadzone());
                    bean.setR_dead_rate(num);
                } catch (NumberFormatException nfe) {
                }
            }
            if (obj.getSmooth() != null && !obj.getSmooth().equals("")) {
                try {
                    int num = Integer.parseInt(obj.getSmooth());
                    // Smoothing replaces the third mouse AC value (default 100), and the aim
                    // smoothing below replaces the third ADS AC value.
                    bean.getMouse_AC().set(2, num);
                } catch (NumberFormatException nfe) {
                }
            }
            if (obj.getSmoothAim() != null && !obj.getSmoothAim().equals("")) {
                try {
                    int num = Integer.parseInt(obj.getSmoothAim());
                    bean.getAds_AC().set(2, num);
                } catch (NumberFormatException nfe) {
                }
            }
            // Content
            if (obj.getContent() != null && obj.getContent().size() > 0) {
                // Each legacy entry becomes a single key with b2 "00" and its description kept. No
                // limit is applied here, so only the first 30 reach the output of toHexList.
                List<VXkeyboardConfigContent.ContentBean> source = obj.getContent();
                List<ContentBean> list = new ArrayList<>();
                for (VXkeyboardConfigContent.ContentBean vxcb : source) {
                    ContentBean cb = new ContentBean();
                    cb.setB1(vxcb.getBtn());
                    cb.setB2("00");
                    cb.setG1(vxcb.getGamepadbtn1());
                    cb.setG2(vxcb.getGamepadbtn2());
                    cb.setDes(vxcb.getDescribe());
                    list.add(cb);
                }
                bean.setSingle_key(list);
            }
            // convert as config 1
            newObj.setConfig1(bean);
            // Only the first slot is filled and no slot number is set on the new container before
            // it is serialized.
            value = JsonUtil.toJson(newObj);
        }
        return value;
    }

    /**
     * All lists are empty, so the bean fails isValidConfig and toHexList turns it into an empty
     * list until the lists are filled to the required sizes.
     */
    public static ConfigBean createEmptyConfig() {
        ConfigBean bean = new ConfigBean();
        bean.setSingle_key(new ArrayList<ContentBean>());
        bean.setComposite_key(new ArrayList<ContentBean>());
        bean.setAds_key(new ArrayList<String>());
        bean.setConfig_shutcut_key(new ArrayList<String>());
        bean.setAds_parameters(new ArrayList<Integer>());
        bean.setMouse_AC(new ArrayList<Integer>());
        bean.setAds_AC(new ArrayList<Integer>());
        bean.setMouse_curve(new ArrayList<Integer>());
        bean.setAds_curve(new ArrayList<Integer>());
        bean.setMouse_sensitivity("00");
        bean.setConfig_name("");
        return bean;
    }
}
