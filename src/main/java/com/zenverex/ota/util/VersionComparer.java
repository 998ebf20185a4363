/*
 * Compares device firmware version strings whose formats differ by device family; the family is
 * chosen from a device name by exact match in switches or by substring match in if-chains. Most
 * methods normalize a version with removeDots and then call Integer.parseInt on the digits, so
 * "1.32" becomes 132 and any non-digit text throws NumberFormatException. compareBluetoothVersion
 * is the base comparison: compareSuffixVersion and needsMcuUpdate call it first and only look
 * further when it reports RESULT_EQUAL. compareDotVersion instead compares dot-separated
 * components one at a time and backs the VX 1.30 side check.
 */
package com.zenverex.ota.util;

import com.zenverex.ota.sdk.Logger;
import com.zenverex.ota.sdk.OTAUtils;

/**
 * <p>类说明</p>
 * 各机型固件版本号比较工具
 */
public class VersionComparer {
    public static final String TAG="VersionComperUtils";
    /**
     * compareBluetoothVersion and compareSuffixVersion return these codes, while compareDotVersion
     * uses its own 1/0/-1 scale.
     */
    public static final int RESULT_EQUAL = 0;
    public static final int RESULT_LOWER  = 1;
    public static final int RESULT_HIGHER  = 2;

    /**
     * 比较蓝牙版本号
     * @param local_verion 设备当前版本
     * @param server_version 服务器版本
     * @param devicename 升级设备名
     * @return 0 升级包比当前 RESULT_EQUAL
     *          1升级包比当前 RESULT_LOWER
     *          2升级包比当前 RESULT_HIGHER
     */
    public static int compareBluetoothVersion(String local_verion, String server_version, String devicename) {
        int local = 0;
        int server = 0;

        // Reads the device name held by the OTAUtils singleton, not the devicename argument. When
        // it is one of these two names the result is RESULT_LOWER whatever the versions are, so
        // compareSuffixVersion and needsMcuUpdate then skip their follow-up checks.
        if (OTAUtils.getInstance().getDeviceName() != null && (OTAUtils.getInstance().getDeviceName().equals("Gamesir-DFU-T6") || OTAUtils.getInstance().getDeviceName().equals("Gamesir-G6_OTA"))) {
            return RESULT_LOWER;
        }

        // Matches devicename exactly, unlike the contains checks elsewhere in this class; a null
        // name throws NullPointerException.
        switch (devicename) {
            case "Gamesir-G5":
                // split with limit 2 keeps only the part before the first '-', so "3.10-3.05"
                // compares as "3.10"; a version with no '-' is used whole.
                String[] G5_current_versions = local_verion.split("-", 2);
                String[] G5_server_versions = server_version.split("-", 2);
                local_verion = G5_current_versions[0];
                server_version = G5_server_versions[0];
                break;
            case "Gamesir-X1":
            case "Gamesir-Z1":
            case "Gamesir-Z2":
            case "DELUX-S2":
            case "GS-B05":
                // Only the first two digits left after dot removal count: "33.16" becomes "3316"
                // and then "33". Fewer than two digits throws StringIndexOutOfBoundsException.
                local_verion = removeDots(local_verion).substring(0, 2);
                server_version = removeDots(server_version).substring(0, 2);
                break;
            case "Gamesir-T6":
            case "Gamesir-G6":
            case "Gamesir-VX":
                local_verion = removeDots(local_verion);
                server_version = removeDots(server_version);
                break;
            default:
                // Unlisted names return 0, the same value as RESULT_EQUAL, without parsing
                // anything.
                return 0;
        }

        Logger.log(TAG, "isNeedUpbluetooth be called" + " deviceType is " + devicename);
        // For G5 this is where the dots are removed; for the other cases it only trims again.
        // Numbers compare as concatenated digits, so "1.4" is 14 and ranks below "1.30" at 130.
        local = Integer.parseInt(removeDots(local_verion));
        server = Integer.parseInt(removeDots(server_version));

        // Returns RESULT_HIGHER when the local number is the larger, e.g. VX "1.32" against "1.30"
        // gives 132 > 130.
        return local == server ? RESULT_EQUAL : (local > server ? RESULT_HIGHER : RESULT_LOWER);
    }

    /**
     * 比较固件包后缀标号
     * 比较G5 version号后缀
     * @param local_version 设备当前的版本号
     * @param server_version 服务器的版本号
     * @param devicename 升级的设备名
     * @return 0 RESULT_EQUAL, 1 RESULT_LOWER, 2 RESULT_HIGHER
     */
    public static int compareSuffixVersion(String local_version, String server_version, String devicename) {
        // This is a substring match, while compareBluetoothVersion matches exactly, so a name that
        // only contains "Gamesir-G5" falls to its default 0 and the suffixes are compared anyway.
        if(devicename != null && devicename.contains("Gamesir-G5")) {
            // The suffix only decides when the parts before '-' are equal; if they differ this
            // method returns RESULT_EQUAL, so callers must check compareBluetoothVersion
            // themselves.
            if(compareBluetoothVersion( local_version,  server_version,  devicename) == 0){
                String[] current_versions = local_version.split("-", 2);
                String[] server_versions = server_version.split("-", 2);

                // Index 1 needs a '-' in both versions, otherwise ArrayIndexOutOfBoundsException
                // is thrown. For example, "3.10-3.05" against "3.10-3.07" compares 305 with 307
                // and returns RESULT_LOWER.
                local_version = current_versions[1];
                server_version = server_versions[1];

                int local = Integer.parseInt(removeDots(local_version));
                int server = Integer.parseInt(removeDots(server_version));
                if (local != server) {
                    return local > server ? RESULT_HIGHER : RESULT_LOWER;
                }
                return RESULT_EQUAL;
            }

        }
        return RESULT_EQUAL;
    }
    /**
     * 比较Mcu版本号
     * @param local_version 设备当前版本号
     * @param server_version 服务器版本号
     * @param devicename 升级设备名
     * @return false mcu不用升级
     *          true mcu需要升级
     */
    public static boolean needsMcuUpdate(String local_version, String server_version, String devicename) {
        // Starts false, so any path that fails either check below returns false.
        boolean no = false;
        Logger.log(TAG, "isNeedUpMcu be called" + " deviceType is " + devicename +
                " local_version is " + local_version + "server_version is " + server_version);


        // Only names containing X1, Z1, Z2, DELUX-S2 or GS-B05 can get true; every other name
        // returns false.
        if (isSpecialVersionDevice(devicename)) {
            int local_last_one_number = Integer.parseInt(removeDots(local_version));
            int server_last_one_number = Integer.parseInt(removeDots(server_version));
            // % 100 keeps the last two digits, e.g. "33.16" gives 3316 and then 16.
            int local = local_last_one_number % 100;
            int server = server_last_one_number % 100;
            // For X1 and Z1, a local tail below 10 blocks the update, and for every listed family
            // the two tails must differ. Example: X1 local 3316 and server 3317 give 16 >= 10 and
            // 16 != 17, so the leading digits decide next.
            if ((local >= 10 || !(devicename.contains("Gamesir-X1") || devicename.contains("Gamesir-Z1"))) && server != local) {
                // True only when the leading two digits match, e.g. "33" and "33", so versions
                // whose leading two digits differ give false.
                no = compareBluetoothVersion(local_version, server_version, devicename) == 0;
            }


        }

        return no;
    }

    /**
     * 是否是特殊处理型设备
     * @param devicename
     * @return true是
     *          false 不是
     */

    public static boolean isSpecialVersionDevice(String devicename){
        return devicename != null && (devicename.contains("Gamesir-X1")
                || devicename.contains("Gamesir-Z1")
                || devicename.contains("Gamesir-Z2")
                || devicename.contains("DELUX-S2")
                || devicename.contains("GS-B05"));
    }

    /**
     * 去掉版本号中的.
     * @param version
     * @return
     */
    public static String removeDots(String version) {
        // trim removes outer whitespace first; a null version throws NullPointerException.
        String string = version.trim();
        // String.replace removes every occurrence at once, so the loop body runs at most once.
        while (string.contains(".")) {
            string = string.replace(".", "");
        }
        return string;
    }

    /**
     * 去掉版本号中的空格
     * @param version
     * @return
     */
    public static String removeSpaces(String version) {
        // Unlike trim alone, this also drops inner spaces, e.g. " 1. 32 " becomes "1.32".
        String string = version.trim();
        while (string.contains(" ")) {
            string = string.replace(" ", "");
        }
        return string;
    }


    /**
     * 根据蓝牙版本号获取每包传输数据
     * @param cur_version
     * @return
     */
    public static int getChunkSize(String cur_version){
        // Uses integer division: "22.05" gives 2205, and 2205 / 100 is 22, so 10 is returned;
        // "21.99" gives 21 and returns 20.
        int curver=Integer.parseInt(VersionComparer.removeDots(cur_version));
        if((curver/100)>=22)
            return 10;
        else
            return 20;
    }

    //点分版本号比较，返回 1 / 0 / -1
    public static int compareDotVersion(String versionA, String versionB) {
        // Equal strings return 0 without parsing, so two identical non-numeric strings do not
        // throw.
        if (versionA.equals(versionB)) {
            return 0;
        }

        String[] arrayA = versionA.split("\\.");
        String[] arrayB = versionB.split("\\.");

        // Components are compared as integers up to the shorter length, so "1.30" against "1.4"
        // stops at 30 - 4 = 26 and returns 1.
        int minLength = Math.min(arrayA.length, arrayB.length);
        int diff = 0;
        int i = 0;
        for (i = 0; i < minLength; i++) {
            diff = Integer.parseInt(arrayA[i]) - Integer.parseInt(arrayB[i]);
            if (diff != 0) {
                break;
            }
        }

        // When the shared components are all equal, extra components decide only if nonzero:
        // "1.2.0" equals "1.2", but "1.2.1" is greater. Here i equals minLength because the loop
        // ran to the end.
        if (diff == 0) {
            int j;
            for (j = i; j < arrayA.length; j++) {
                if (Integer.parseInt(arrayA[j]) > 0) {
                    return 1;
                }
            }

            for (j = i; j < arrayB.length; j++) {
                if (Integer.parseInt(arrayB[j]) > 0) {
                    return -1;
                }
            }
            return 0;
        } else {
            return diff > 0 ? 1 : -1;
        }
    }

    /**
     * <p>方法描述</p>
     * Gamesir-VX 的当前版本号和服务器版本号是否同在1.30的同一侧
     * @param local_version
     * @param server_version
     * @param cur_device_type
     * @return boolean
     */
    public static boolean isVxVersionCompatible(String local_version, String server_version, String cur_device_type) {
        boolean compatible = false;
        switch (cur_device_type) {
            case "Gamesir-VX":
                // A version of exactly "1.30" counts on the upper side, since compareDotVersion
                // returns 0 and the test is >= 0.
                String vx2_sp_version = "1.30";
                // Example: local "1.28" and server "1.32" sit on opposite sides, so the result is
                // false. Any device type other than exact "Gamesir-VX" also gives false, and a
                // null type throws NullPointerException.
                if (compareDotVersion(local_version, vx2_sp_version) >= 0 && compareDotVersion(server_version, vx2_sp_version) >= 0) {
                    compatible = true;
                } else if (compareDotVersion(local_version, vx2_sp_version) < 0 && compareDotVersion(server_version, vx2_sp_version) < 0) {
                    compatible = true;
                }
                break;
        }
        return compatible;
    }

    /**
     * 是否是新版本号
     * 根据当前版本号判断是否是新版本（去掉.后不小于130）
     * @param version
     * @return true新版本
     *          false 老版本
     */
    public static boolean isNewFormatVersion(String version){
        // Example: "1.30" gives 130 and true, while "1.4" gives 14 and false.
        int local = Integer.parseInt(VersionComparer.removeDots(version));
        return local >= 130;
    }

    /**
     * <p>方法描述</p>
     * 判断当前固件版本是否能升级当前版本
     * @param devicename
     * @param laddversion
     * @return boolean
     */
    public static boolean isSupportedUpgrade(String devicename, String laddversion) {
        // The first branch whose name is contained wins. Most branches parse laddversion without
        // removing dots, so a dotted version throws NumberFormatException there; only T6 and G5
        // strip dots. Thresholds match isVersionSupported except X1 (3216 here, 3316 there) and
        // VX, which only this method accepts.
        if (devicename.contains("Gamesir-X1")) {
            if (Integer.parseInt(laddversion) >= 3216)
                return true;
        } else if (devicename.contains("Gamesir-T6")) {
            if (Integer.parseInt(removeDots(laddversion)) >= 9)
                return true;
        } else if (devicename.contains("GS-B05")) {
            if (Integer.parseInt(laddversion) >= 516)
                return true;
        }else if (devicename.contains("DELUX-S2")) {
            if (Integer.parseInt(laddversion) >= 2816)
                return true;
        } else if (devicename.contains("Gamesir-Z1")) {
            if (Integer.parseInt(laddversion) >= 3116)
                return true;
        } else if (devicename.contains("Gamesir-Z2")) {
            if (Integer.parseInt(laddversion) >= 504)
                return true;
        } else if (devicename.contains("Gamesir-G5")) {
            String[] Version = laddversion.split("-", 2);
            String lmin = Version[0];
            // lmin is the part before the '-' and rmin is the suffix after it.
            String rmin = Version[1];
            // Both halves must pass: "3.10-3.05" gives 310 and 305 and is accepted, while
            // "3.10-3.04" is not; a version without '-' throws.
            if (Integer.parseInt(removeDots(lmin)) >= 310 && Integer.parseInt(removeDots(rmin)) >= 305)
                return true;
        } else if (devicename.contains("Gamesir-VX") || devicename.contains("Gamesir-G6")) {
            return true;
        }
        return false;
    }
    /**
     * Returns a literal for each family, in that family's own format, or null for unlisted names.
     * The threshold checks in this class do not read these strings, so editing one does not change
     * the other.
     */
    public static String getMinVersion(String devicetype){
        if (devicetype.contains("Gamesir-G5")) {
            return "3.10-3.05";
        } else if (devicetype.contains("Gamesir-X1")) {
            return "3316";
        } else if (devicetype.contains("GS-B05")) {
            return "0516";
        } else if (devicetype.contains("Gamesir-Z1")) {
            return "3216";
        } else if (devicetype.contains("Gamesir-T6")) {
            return "0013";
        } else if (devicetype.contains("Gamesir-Z2")) {
            return "0504";
        } else if (devicetype.contains("DELUX-S2")) {
            return "2816";
        } else if (devicetype.contains("Gamesir-VX")) {
            return "1.32";
        }else{
            return null;
        }
    }

    /**
     * <p>方法描述</p>
     * 判断当前固件版本是否能升级当前版本
     * @param devicetype
     * @param version
     * @return boolean
     */

    public static boolean isVersionSupported(String devicetype,String version){
        // Null arguments return false rather than throwing, unlike isSupportedUpgrade.
        if(devicetype == null || version == null){
            return false;
        }
        if (devicetype.contains("Gamesir-X1")) {
            return Integer.parseInt(version) >= 3316;
        } else if (devicetype.contains("Gamesir-T6")) {
            return Integer.parseInt(removeDots(version)) >= 9;
        } else if (devicetype.contains("GS-B05")) {
            return Integer.parseInt(version) >= 516;
        }else if (devicetype.contains("DELUX-S2")) {
            return Integer.parseInt(version) >= 2816;
        } else if (devicetype.contains("Gamesir-Z1")) {
            return Integer.parseInt(version) >= 3116;
        } else if (devicetype.contains("Gamesir-Z2")) {
            return Integer.parseInt(version) >= 504;
        } else if (devicetype.contains("Gamesir-G5")) {
            String[] Version = version.split("-", 2);
            String lmin = Version[0];
            String rmin = Version[1];
            return Integer.parseInt(removeDots(lmin)) >= 310 && Integer.parseInt(removeDots(rmin)) >= 305;
        } else if (devicetype.contains("Gamesir-G6")) {
            // G6 is accepted at any version; VX has no branch here and reaches the final false.
            return true;
        }

        return false;
    }

    /**
     * <p>方法描述</p>
     * 判断版本号是否不低于3216
     * @param version
     * @return boolean
     */
    public  static boolean isHighVersion(String version){
        // Parses the string as is, so dotted input such as "32.16" throws NumberFormatException;
        // "3216" is the lowest value accepted.
        return Integer.parseInt(version)>=3216;
    }

    /**
     * <p>方法描述</p> 判断是否是列出的机型之一
     * @param devicetype
     * @return boolean
     */
    public static boolean isKnownDevice(String devicetype){
        // Uses substring matching and is null-safe; Gamesir-G6 is not among these names, though
        // other methods here handle it.
        return devicetype != null && (devicetype.contains("Gamesir-T6")
                || devicetype.contains("Gamesir-G5")
                || devicetype.contains("Gamesir-X1")
                || devicetype.contains("Gamesir-Z1")
                || devicetype.contains("Gamesir-Z2")
                || devicetype.contains("DELUX-S2")
                || devicetype.contains("GS-B05")
                || devicetype.contains("Gamesir-VX"));
    }

    /**
     * <p>方法描述</p>
     * 判断版本号是否满足 前者小于131，后者大于等于131
     * @param cur_local_version
     * @param cur_server_version
     * @return boolean
     */
    public  static boolean crossesThreshold131(String cur_local_version, String cur_server_version) {
        // Null or empty inputs return false before any parsing.
        if (cur_local_version == null || cur_local_version.equals(""))
            return false;
        if (cur_server_version == null || cur_server_version.equals(""))
            return false;
        int local_version = Integer.parseInt(VersionComparer.removeDots(cur_local_version));
        int server_version = Integer.parseInt(VersionComparer.removeDots(cur_server_version));
        // Example: local "1.30" gives 130 and server "1.31" gives 131, so the result is true; when
        // both are at or above 131 it is false.
        if (server_version >= 131 && local_version< 131)
            return true;
        return false;
    }
}
