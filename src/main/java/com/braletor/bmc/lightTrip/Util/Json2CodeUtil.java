/*
 * Decodes hex-encoded device frames into ordered field maps serialized as JSON, computes therapy
 * statistics from event hex strings, and encodes edited settings and number lists back into hex.
 * Each public decoder strips a 12-character head and a short tail from the frame, turns the rest
 * into unsigned decimal byte strings with hexTobytes, and hands that array to a private layout
 * reader that maps fixed byte offsets to named fields. Multi-byte numbers are read little-endian
 * through getConsumablesRecordStr or getConsumablesRecordStr2, while byte2Str only concatenates
 * decimals. creatSetUpCode rebuilds the settings payload in the key order getSetUpStrMap produces.
 * All methods are static and share no mutable state.
 */
package com.braletor.bmc.lightTrip.Util;

import com.google.gson.Gson;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Json2CodeUtil {
    private final static String TAG = "Json2CodeUtil";

    private static final String CheckError_Length = "CheckError_Length";
    private static final String CheckError_Code = "CheckError_Code";
    private static final String CheckError_Model = "CheckError_Model";


    /**
     * Drops the first 12 and last 4 hex characters (6 and 2 bytes), prints the remaining payload
     * to standard output and reads a fixed 128-byte layout; a shorter payload makes the offset
     * reads throw ArrayIndexOutOfBoundsException. The returned map holds the single key "str" with
     * the fields as JSON.
     */
    public static Map<String, String> systemConfig(String msg) {
        Map<String, String> map = new HashMap<>();
        msg = msg.substring(12, msg.length() - 4);
        System.out.println(msg);
        // hexTobytes yields values 0 to 255 as decimal text, which byte2Str concatenates without
        // separators, so a two-byte range such as 22..23 holding 1 and 44 reads "144" rather than
        // a numeric value.
        String[] sourceStrArray = Json2CodeUtil.hexTobytes(msg);
        Map<String, String> setUpMap = new LinkedHashMap<>();

        setUpMap.put("uMachineType", Json2CodeUtil.ascByte2Str(sourceStrArray, 0, 11));
        setUpMap.put("uHideType", Json2CodeUtil.ascByte2Str(sourceStrArray, 12, 19));
        setUpMap.put("uMainVer", Json2CodeUtil.byte2Str(sourceStrArray, 20, 20));
        setUpMap.put("uSubVer", Json2CodeUtil.byte2Str(sourceStrArray, 21, 21));
        setUpMap.put("uConfigSize", Json2CodeUtil.byte2Str(sourceStrArray, 22, 23));
        setUpMap.put("u_ScreenSize", Json2CodeUtil.byte2Str(sourceStrArray, 24, 24));
        setUpMap.put("uUseXFlash", Json2CodeUtil.byte2Str(sourceStrArray, 25, 25));
        setUpMap.put("uDiaplaySpO2", Json2CodeUtil.byte2Str(sourceStrArray, 26, 26));
        setUpMap.put("uDisplayType", Json2CodeUtil.byte2Str(sourceStrArray, 27, 27));
        setUpMap.put("uHighestPree", Json2CodeUtil.byte2Str(sourceStrArray, 28, 28));
        setUpMap.put("uLowestPree", Json2CodeUtil.byte2Str(sourceStrArray, 29, 29));

        // Bytes 30 and 31 form a little-endian 16-bit value whose binary form is left-padded to at
        // least eight digits, so 5 becomes "00000101" while values of 256 or more keep their full
        // width. Byte 31 is consumed here, so the next field starts at byte 32.
        int uSustainModeValue = Integer.parseInt(Json2CodeUtil.getConsumablesRecordStr(sourceStrArray, 30));
        if (uSustainModeValue < 0) {
            uSustainModeValue = uSustainModeValue + 256;
            StringBuilder uSustainMode = new StringBuilder(Json2CodeUtil.int2Binary(uSustainModeValue));
            while (uSustainMode.length() < 8) {
                uSustainMode.insert(0, "0");
            }
            setUpMap.put("uSustainMode", uSustainMode.toString());
        } else {
            StringBuilder uSustainMode = new StringBuilder(Json2CodeUtil.int2Binary(uSustainModeValue));
            while (uSustainMode.length() < 8) {
                uSustainMode.insert(0, "0");
            }
            setUpMap.put("uSustainMode", uSustainMode.toString());
        }

        setUpMap.put("uThreeType", Json2CodeUtil.byte2Str(sourceStrArray, 32, 32));
        setUpMap.put("uMotorType", Json2CodeUtil.byte2Str(sourceStrArray, 33, 33));
        setUpMap.put("uSensorType", Json2CodeUtil.byte2Str(sourceStrArray, 34, 34));
        setUpMap.put("uReslexEnable", Json2CodeUtil.byte2Str(sourceStrArray, 35, 35));
        setUpMap.put("uSdSetPar", Json2CodeUtil.byte2Str(sourceStrArray, 36, 36));
        setUpMap.put("uBackUpRate", Json2CodeUtil.byte2Str(sourceStrArray, 37, 37));
        setUpMap.put("uAim_VTE", Json2CodeUtil.byte2Str(sourceStrArray, 38, 38));
        setUpMap.put("uWatch_VTE", Json2CodeUtil.byte2Str(sourceStrArray, 39, 39));
        setUpMap.put("uMachineNum", Json2CodeUtil.ascByte2Str(sourceStrArray, 40, 45));
        setUpMap.put("uLanguage", Json2CodeUtil.byte2Str(sourceStrArray, 46, 46));
        setUpMap.put("uRev1", Json2CodeUtil.byte2Str(sourceStrArray, 47, 47));
        setUpMap.put("uCustom", Json2CodeUtil.byte2Str(sourceStrArray, 48, 48));
        setUpMap.put("uHard2d03", Json2CodeUtil.byte2Str(sourceStrArray, 49, 49));
        setUpMap.put("uExpModule", Json2CodeUtil.byte2Str(sourceStrArray, 50, 50));
        setUpMap.put("uRev2", Json2CodeUtil.byte2Str(sourceStrArray, 51, 61));
        setUpMap.put("uNetPortNum", Json2CodeUtil.byte2Str(sourceStrArray, 62, 63));
        setUpMap.put("uNetAddress", Json2CodeUtil.ascByte2Str(sourceStrArray, 64, 95));
        setUpMap.put("PIN", Json2CodeUtil.ascByte2Str(sourceStrArray, 96, 103));
        setUpMap.put("uReserved", Json2CodeUtil.byte2Str(sourceStrArray, 104, 125));
        setUpMap.put("uMotorCheckType", Json2CodeUtil.byte2Str(sourceStrArray, 126, 126));
        setUpMap.put("uCheckSum", Json2CodeUtil.byte2Str(sourceStrArray, 127, 127));

        // Gson writes a map in its iteration order, so the LinkedHashMap makes the JSON list
        // fields in byte-offset order.
        map.put("str", new Gson().toJson(setUpMap));
        return map;
    }

    /**
     * Frames that start with this exact 12-character prefix lose 4 trailing hex characters and all
     * others lose 6; both lose the 12-character head. "code" is every payload byte in decimal
     * joined without separators, and "str" holds the getSetUpStrMap fields, which need payload
     * bytes 0 to 79.
     */
    public static Map<String, String> systemSetUp(String msg) {
        Map<String, String> map = new HashMap<>();
        if (msg.startsWith("a55a81500043")) {
            msg = msg.substring(12, msg.length() - 4);
        } else {
            msg = msg.substring(12, msg.length() - 6);
        }
        String[] sourceStrArray = Json2CodeUtil.hexTobytes(msg);
        String setUpCode = char2String(sourceStrArray);
        map.put("code", setUpCode);
        Map<String, String> setUpMap = getSetUpStrMap(Json2CodeUtil.hexTobytes(msg));
        map.put("str", new Gson().toJson(setUpMap));

        return map;
    }

    /**
     * Strips 12 hex characters, six bytes, from each end and decodes payload bytes 0 to 119
     * through getFlagStrMap.
     */
    public static Map<String, String> systemFlag(String msg) {
        Map<String, String> map = new HashMap<>();
        msg = msg.substring(12, msg.length() - 12);
        Map<String, String> setUpMap = getFlagStrMap(Json2CodeUtil.hexTobytes(msg));
        map.put("str", new Gson().toJson(setUpMap));

        return map;
    }

    public static Map<String, String> systemSummary(String msg) {
        Map<String, String> map = new HashMap<>();
        String orgMsg = msg.substring(12, msg.length() - 4);
        // Cut from the untrimmed frame: hex characters 68 to 75 follow the 12-character head, so
        // they are payload bytes 28 to 31, the same bytes getSummaryStrMap decodes as uRecordNo,
        // but kept as raw hex in wire order.
        String recordCode = msg.substring(68, 76);
        String[] sourceStrArray = Json2CodeUtil.hexTobytes(orgMsg);
        // Joining decimals loses byte boundaries, e.g. bytes 1 and 10 give "110", the same text as
        // 11 and 0.
        String setUpCode = char2String(sourceStrArray);
        map.put("code", setUpCode);
        Map<String, String> setUpMap = getSummaryStrMap(Json2CodeUtil.hexTobytes(orgMsg), recordCode);
        map.put("str", new Gson().toJson(setUpMap));
        return map;
    }

    /**
     * Trims 12 leading and 4 trailing hex characters and decodes payload bytes 0 to 63 through
     * getSecondRow.
     */
    public static Map<String, String> secondRow(String msg) {
        Map<String, String> map = new HashMap<>();
        msg = msg.substring(12, msg.length() - 4);

        Map<String, String> setUpMap = getSecondRow(Json2CodeUtil.hexTobytes(msg));
        map.put("str", new Gson().toJson(setUpMap));

        return map;
    }

    /**
     * The tail trimmed is 4 hex characters when the frame starts with "a55a812" and 6 otherwise;
     * getSystemStatus then reads payload bytes 0 to 30.
     */
    public static Map<String, String> systemStatus(String msg) {
        Map<String, String> map = new HashMap<>();
        if (msg.startsWith("a55a812")) {
            msg = msg.substring(12, msg.length() - 4);
        } else {
            msg = msg.substring(12, msg.length() - 6);
        }
        Map<String, String> setUpMap = getSystemStatus(Json2CodeUtil.hexTobytes(msg));
        map.put("str", new Gson().toJson(setUpMap));

        return map;
    }

    /**
     * The four count bytes are read as a little-endian number, so payload "0a010000" gives "0266".
     * countCode keeps the unreversed hex.
     */
    public static Map<String, String> systemSummaryCount(String msg) {
        Map<String, String> map = new HashMap<>();
        // Only the first four payload bytes feed "count"; anything after them is ignored there but
        // still appears in countCode.
        String fullMsg = msg.substring(12, msg.length() - 4);

        String[] strings = Json2CodeUtil.hexTobytes(fullMsg);
        map.put("count", Json2CodeUtil.getConsumablesRecordStr2(strings, 0));
        map.put("countCode", fullMsg);

        return map;
    }

    /**
     * Parses the text two hex digits at a time into bytes and returns each as unsigned decimal
     * text. Empty input returns null, and an odd length makes the final two-character substring
     * throw StringIndexOutOfBoundsException.
     */
    public static String[] hexTobytes(String hexString) {

        if (hexString.length() < 1)
            return null;
        byte[] b = new byte[hexString.length() / 2];
        int j = 0;
        for (int i = 0; i < hexString.length(); i += 2) {
            // The cast keeps the low eight bits, so "ff" is stored as -1 until the correction
            // below.
            b[j] = (byte) Integer.parseInt(
                    hexString.substring(i, i + 2), 16);
            j++;
        }
        String[] c = new String[b.length];
        for (int i = 0; i < b.length; i++) {
            c[i] = String.valueOf(b[i]);
            // Adding 256 maps the signed range -128..-1 onto 128..255, so "ff0a" yields ["255",
            // "10"].
            if (Integer.parseInt(String.valueOf(b[i])) < 0) {
                c[i] = String.valueOf(Integer.parseInt(String.valueOf(b[i])) + 256);
            }
        }
        return c;
    }


    /**
     * Joins elements with no separator, so the result cannot be split back into bytes: ["1","10"]
     * and ["11","0"] both give "110".
     */
    public static String char2String(String[] ss) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < ss.length; i++) {
            buf.append(ss[i]);
        }
        return buf.toString();
    }

    /**
     * Both bounds are inclusive, so a single byte is read with startByte equal to endByte; longer
     * ranges give concatenated decimals, not a number.
     */
    public static String byte2Str(String[] strings, int startByte, int endByte) {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = startByte; i <= endByte; i++) {
            stringBuffer.append(strings[i]);
        }
        return stringBuffer.toString();
    }

    /**
     * Casts each unsigned value to a char, giving code points 0 to 255; a zero byte stays in the
     * string as a NUL character instead of ending it. Bounds are inclusive.
     */
    public static String ascByte2Str(String[] strings, int startByte, int endByte) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = startByte; i <= endByte; i++) {
            stringBuilder.append((char) Integer.parseInt(strings[i]));
        }
        return stringBuilder.toString();
    }

    /**
     * Writes each char code in binary without leading zeros, each followed by a space, so "AB"
     * becomes "1000001 1000010 " with a trailing space.
     */
    public static String str2Binary(String string) {
        char[] charString = string.toCharArray();
        String binaryString = "";
        for (int i = 0; i < charString.length; i++) {
            binaryString += Integer.toBinaryString(charString[i]) + " ";
        }
        return binaryString;
    }

    /**
     * Reverses str2Binary: String.split drops the trailing empty item left by the final space, and
     * BinstrToChar converts each group, so "1000001 1000010 " gives "AB".
     */
    public static String binary2Str(String binary) {
        String[] tempString = binary.split(" ");
        char[] tempChar = new char[tempString.length];
        for (int i = 0; i < tempString.length; i++) {
            tempChar[i] = BinstrToChar(tempString[i]);
        }
        return String.valueOf(tempChar);
    }

    /**
     * Subtracts the code of '0' from each character, so '0' and '1' become 0 and 1; other
     * characters give other values, e.g. '2' gives 2.
     */
    public static int[] BinstrToIntArray(String binStr) {
        char[] temp = binStr.toCharArray();
        int[] result = new int[temp.length];
        for (int i = 0; i < temp.length; i++) {
            result[i] = temp[i] - 48;
        }
        return result;

    }

    /**
     * Weights the digits from the right, shifting each by its distance from the end, so "1000001"
     * gives 64 + 1 = 65, the char 'A'.
     */
    public static char BinstrToChar(String binStr) {
        int[] temp = BinstrToIntArray(binStr);
        int sum = 0;
        for (int i = 0; i < temp.length; i++) {
            sum += (temp[temp.length - 1 - i] << i);
        }
        return (char) sum;
    }

    /**
     * Adds no padding, so callers pad to 8 or 16 digits where a fixed width is needed; negative
     * input gives the 32-digit two's-complement form.
     */
    public static String int2Binary(int a) {
        return Integer.toBinaryString(a);
    }

    /**
     * Reads the decimal digits of the argument as binary digits from the lowest up, so 101001
     * gives 1 + 8 + 32 = 41. An int holds at most ten such digits, enough for one byte written in
     * binary.
     */
    public static int binaryToDecimal(int binary) {
        int decNum = 0, cnt = 0;
        while (binary != 0) {
            int rem = binary % 10;
            decNum = (int) (decNum + rem * Math.pow(2, cnt));
            binary = binary / 10;
            cnt++;
        }
        return decNum;
    }

    /**
     * The pattern allows zero repetitions, so an empty string also returns true.
     */
    public static boolean isAllDigits(String str) {
        Pattern p = Pattern.compile("[0-9]*");
        Matcher m = p.matcher(str);
        if (m.matches() == false) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Builds lowercase hex from the low nibble up; the unsigned shift ends a negative input after
     * eight digits. Zero returns "0" unpadded, and a result of one decimal digit gains a leading
     * zero, e.g. 5 gives "05" but 10 gives "a".
     */
    public static String toHex(int i) {
        char[] ch = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        if (i == 0) {
            return "0";
        }
        String s = "";
        while (i != 0) {
            s = ch[(i & 0x0F)] + s;
            i >>>= 4;
        }
        // isAllDigits matches only when every character is a digit, so "1a" is left as it
        // is.
        if (isAllDigits(s)) {
            int value = Integer.parseInt(s);
            if (value < 10) {
                return "0" + s;
            }
        }
        return s;
    }

    /**
     * Splits text into two-character pieces without parsing them; an odd length makes the final
     * substring throw.
     */
    private static String[] str2Byte(String string) {
        String[] result = new String[string.length() / 2];
        for (int i = 0; i < string.length(); i += 2) {
            result[i / 2] = string.substring(i, i + 2);
        }
        return result;
    }

    /**
     * Reads the hex as (type, minutes) byte pairs and returns -1 for null or empty input. A pair
     * counts when its type byte halved by integer division lands in 4 to 20, i.e. raw bytes 8 to
     * 41; "0a1e" has type 10 / 2 = 5 and adds 0x1e = 30 minutes.
     */
    public static int getPreTime(String eventData) {
        if (eventData == null || eventData.equals("")) {
            return -1;
        }
        String[] eventStrs = Json2CodeUtil.str2Byte(eventData);
        int preTime = 0;
        // 事件计算
        for (int i = 0; i < eventStrs.length; i += 2) {

            int currentType = Integer.parseInt(eventStrs[i], 16) / 2;
            if (currentType >= 0x04 && currentType <= 20) {
                preTime += Integer.parseInt(eventStrs[i + 1], 16);
            }
        }

        return preTime;
    }

    /**
     * Returns a LinkedHashMap whose keys follow insertion: "days" in every case, then, only when
     * isAuto is false, pressure, event-index and leak statistics. Minutes in every sum come from
     * the second byte of a hex pair, and averages are rounded half-up to one decimal.
     */
    public static Map<String, String> getEvent(String sumEvent, String hpyEvent, String leakEvent, String apnEvent,
                                               String csaEvent, boolean isAuto) {
        Map<String, String> map = new LinkedHashMap<>();
        //获取每天的数据源
        StringBuilder everyDateBuilder = new StringBuilder();
        // sumEvent is a comma-separated list of per-day records; the first 8 characters of each
        // record are skipped, and records of 8 characters or fewer are ignored, adding neither
        // data nor a day.
        String[] resultDay = sumEvent.split(",");
        //记录天数
        int days = 0;
        for (String string : resultDay) {
            if (string.length() > 8) {
                everyDateBuilder.append(string.substring(8));
                // Each day is scanned on its own only to decide whether it counts, while its body
                // is also appended above for the combined statistics.
                String[] eventStrs = Json2CodeUtil.str2Byte(string.substring(8));
                int minuteCount = 0;
                for (int i = 0; i < eventStrs.length; i += 2) {
                    int currentType = Integer.parseInt(eventStrs[i], 16) / 2;
                    if (currentType >= 0x04 && currentType <= 20) {
                        minuteCount += Integer.parseInt(eventStrs[i + 1], 16);
                    }

                }
                // A day counts only when its in-range minutes exceed 240, so exactly 240 minutes
                // does not.
                if (minuteCount > 240) {
                    days++;
                }
            }
        }
        // The pairs of all days are processed together below, so treatTime and the averages span
        // the whole period rather than one day.
        String[] eventStrs = Json2CodeUtil.str2Byte(everyDateBuilder.toString());

        map.put("days", String.valueOf(days));

        if (!isAuto) {
            // Keys are type bytes halved by integer division, each holding a comma-led list of
            // minute counts such as ",30,15"; the p95 scan strips that leading comma before
            // splitting.
            Map<Integer, String> pressureMap = new HashMap<>();
            int treatTime = 0;
            double pressureCount = 0;
            for (int i = 0; i < eventStrs.length; i += 2) {
                int currentType = Integer.parseInt(eventStrs[i], 16) / 2;
                if (currentType >= 0x04 && currentType <= 20) {
                    String tempData = pressureMap.get(currentType) == null ? "" : pressureMap.get(currentType);
                    tempData = tempData + "," + Integer.parseInt(eventStrs[i + 1], 16);
                    pressureMap.put(currentType, tempData);
                    if (Integer.parseInt(eventStrs[i + 1], 16) != 0) {
                        // The weight is the raw byte divided by 2.0 and keeps half steps, while
                        // the map key drops them: raw 0x15 (21) is keyed as 10 but weighted 10.5.
                        pressureCount += (double) Integer.parseInt(eventStrs[i + 1], 16) * Integer.parseInt(eventStrs[i], 16) / 2.0;
                    }
                    treatTime += Integer.parseInt(eventStrs[i + 1], 16);
                }

            }
            // Minute-weighted mean: pairs "141e" and "163c" give 30 minutes at 10 and 60 at 11, so
            // 960 / 90 = 10.666 and "10.7" is stored; zero treatTime stores "0.0".
            BigDecimal avgP = treatTime != 0 ? new BigDecimal(pressureCount / treatTime) : new BigDecimal(0);
            map.put("treatTime", String.valueOf(treatTime));
            map.put("avgP", avgP.setScale(1, BigDecimal.ROUND_HALF_UP).toString());

            //计算95%气压
            double remainTime95 = treatTime * 0.95;
            // Walks keys 4 to 20 upward, subtracting each minute count from 95% of treatTime, and
            // takes the first key where the remainder reaches zero or below. With the example
            // above, 85.5 - 30 = 55.5 at key 10, then 55.5 - 60 = -4.5 at key 11, so p95 is 11; an
            // empty pressureMap leaves 0.
            int p95 = 0;
            for (int i = 4; i <= 20; i++) {
                // Once p95 is set the next key takes the else branch and ends the scan; within a
                // key, later minute counts only reassign the same key.
                if (p95 == 0) {
                    String pressureStr = pressureMap.get(i);
                    if (pressureStr != null) {
                        pressureStr = pressureStr.substring(1);
                        String[] pressureStrs = pressureStr.split(",");
                        for (String time : pressureStrs) {
                            remainTime95 -= Integer.parseInt(time);
                            if (remainTime95 <= 0) {
                                p95 = i;
                            }
                        }
                    }
                } else {
                    break;
                }
            }
            map.put("p95", String.valueOf(p95));

            // each event record is 6 characters long
            double hpyCount = hpyEvent.length() / 6;
            // The integer division happens before widening to double, so a partial trailing record
            // is not counted: 14 characters count as 2 events.
            double apnCount = apnEvent.length() / 6;
            double csaCount = csaEvent.length() / 6;
            if (treatTime != 0) {
                // Indices are events per hour of treatment: 3 hpy, 2 apn and 1 csa records over 90
                // minutes give ahi = 6 * 60 / 90 = 4.0, ai = 3 / 90 * 60 = 2.0, hi = 2.0 and cai =
                // 0.666, stored as "0.7". csaCount feeds ahi, ai and cai alike.
                BigDecimal ahi = new BigDecimal((hpyCount + apnCount + csaCount) * 60 / treatTime);
                map.put("ahi", ahi.setScale(1, BigDecimal.ROUND_HALF_UP).toString());
                BigDecimal ai = new BigDecimal((apnCount + csaCount) / treatTime * 60);
                map.put("ai", ai.setScale(1, BigDecimal.ROUND_HALF_UP).toString());
                BigDecimal hi = new BigDecimal(hpyCount / treatTime * 60);
                map.put("hi", hi.setScale(1, BigDecimal.ROUND_HALF_UP).toString());
                BigDecimal cai = new BigDecimal(csaCount / treatTime * 60);
                map.put("cai", cai.setScale(1, BigDecimal.ROUND_HALF_UP).toString());
            } else {
                // Zero treatTime writes the literal "0.0" for each index, so no division by zero
                // happens.
                map.put("ahi", "0.0");
                map.put("ai", "0.0");
                map.put("hi", "0.0");
                map.put("cai", "0.0");
            }

            // keep the last 4 characters of every 8-character leak record
            StringBuilder temp = new StringBuilder();
            // leakEvent length must be a multiple of 8 or the final substring throws; each kept
            // pair is (leak value, minutes), e.g. "2d1e" is leak 45 for 30 minutes.
            for (int i = 0; i < leakEvent.length(); i += 8) {
                temp.append(leakEvent.substring(i + 4, i + 8));
            }
            String[] leakStr = Json2CodeUtil.str2Byte(temp.toString());
            Map<Integer, String> leakMap = new HashMap<>();
            double leakCount = 0;
            double totalLeakTime = 0;
            int bigTime = 0;
            for (int i = 0; i < leakStr.length; i += 2) {
                // The leak key is the raw byte, not halved like the pressure types, and bigTime
                // collects minutes for keys above 0x5A, which is 90.
                int leakKey = Integer.parseInt(leakStr[i], 16);
                String tempData = leakMap.get(leakKey) == null ? "" : leakMap.get(leakKey);
                // Pairs with leak value 0 are skipped entirely, so their minutes count neither in
                // totalLeakTime nor in the leak sum.
                if (Integer.parseInt(leakStr[i], 16) > 0) {
                    tempData = tempData + "," + Integer.parseInt(leakStr[i + 1], 16);
                    leakMap.put(leakKey, tempData);
                    totalLeakTime += Integer.parseInt(leakStr[i + 1], 16);
                    leakCount += Integer.parseInt(leakStr[i + 1], 16) * Integer.parseInt(leakStr[i], 16);
                    if (leakKey > 0x5A) {
                        //大漏气时间
                        bigTime += Integer.parseInt(leakStr[i + 1], 16);
                    }
                }
            }
            // The minute-weighted leak sum is truncated to an int. With pairs "2d1e" and "5f0a",
            // leakCount is 45 * 30 + 95 * 10 = 2300 over 40 minutes, so avgL is "57.5", bigTime is
            // 10, and bigLeakTimeP is 10 / 40 = 0.25, rounded to "0.3", a fraction rather than a
            // percentage.
            map.put("allLeak", String.valueOf((int) leakCount));
            if (totalLeakTime > 0) {
                BigDecimal avgL = new BigDecimal(leakCount / totalLeakTime);
                map.put("avgL", avgL.setScale(1, BigDecimal.ROUND_HALF_UP).toString());
                map.put("bigLeakTime", String.valueOf(bigTime));
                BigDecimal bigLeakTimeP = new BigDecimal(bigTime / totalLeakTime);
                map.put("bigLeakTimeP", bigLeakTimeP.setScale(1, BigDecimal.ROUND_HALF_UP).toString());


                // Like p95, but over leak keys 0 to 0x78 and breaking as soon as the remainder of
                // 95% of totalLeakTime reaches zero; for the example, 38 - 30 = 8 at key 45 and 8
                // - 10 = -2 at key 95, so l95 is 95. Keys above 0x78 are not visited.
                double remainLeakTime95 = totalLeakTime * 0.95;
                int l95 = 0;
                for (int i = 0; i <= 0x78; i++) {
                    if (l95 == 0) {
                        String leakTimeStr = leakMap.get(i);
                        if (leakTimeStr != null) {
                            leakTimeStr = leakTimeStr.substring(1);
                            String[] leakTimeStrs = leakTimeStr.split(",");
                            for (String time : leakTimeStrs) {
                                remainLeakTime95 -= Integer.parseInt(time);
                                if (remainLeakTime95 <= 0) {
                                    l95 = i;
                                    break;
                                }
                            }
                        }
                    } else {
                        break;
                    }
                }
                map.put("l95", String.valueOf(l95));
            } else {
                // With no nonzero leak pairs every leak figure is written as "0.0", including
                // bigLeakTime and l95, which the other branch writes as whole numbers.
                map.put("avgL", "0.0");
                map.put("bigLeakTime", "0.0");
                map.put("bigLeakTimeP", "0.0");
                map.put("l95", "0.0");
            }

        }

        return map;
    }

    /**
     * Reads payload bytes 0 to 30. Single-byte flags stay decimal, RunTime and UseTime are
     * little-endian 16-bit values padded to four digits, and the three AddAlertFlag bytes and
     * ConnectFlag are written in binary without leading zeros, so bit positions must be counted
     * from the right.
     */
    private static Map<String, String> getSystemStatus(String[] readStrArray) {
        Map<String, String> setUpMap = new LinkedHashMap<>();

        setUpMap.put("ServiceNum", Json2CodeUtil.byte2Str(readStrArray, 0, 0));
        setUpMap.put("Reverse", Json2CodeUtil.byte2Str(readStrArray, 1, 3));
        setUpMap.put("TreatFlag", Json2CodeUtil.byte2Str(readStrArray, 4, 4));
        setUpMap.put("MaskTestFlag", Json2CodeUtil.byte2Str(readStrArray, 5, 5));
        setUpMap.put("UpLoadFlag", Json2CodeUtil.byte2Str(readStrArray, 6, 6));
        setUpMap.put("AlertFlag", Json2CodeUtil.byte2Str(readStrArray, 7, 7));
        setUpMap.put("MaskFitTestFlag", Json2CodeUtil.byte2Str(readStrArray, 8, 8));
        setUpMap.put("Reverse2", Json2CodeUtil.byte2Str(readStrArray, 9, 11));
        setUpMap.put("UpdateFlag", Json2CodeUtil.byte2Str(readStrArray, 12, 12));
        setUpMap.put("AirFilterAlertFlag", Json2CodeUtil.byte2Str(readStrArray, 13, 13));
        setUpMap.put("MaskAlertFlag", Json2CodeUtil.byte2Str(readStrArray, 14, 14));
        setUpMap.put("TubingAlertFlag", Json2CodeUtil.byte2Str(readStrArray, 15, 15));
        setUpMap.put("HMEAlertFlag", Json2CodeUtil.byte2Str(readStrArray, 16, 16));
        setUpMap.put("CleanAlertFlag", Json2CodeUtil.byte2Str(readStrArray, 17, 17));
        setUpMap.put("LeakAlertFlag", Json2CodeUtil.byte2Str(readStrArray, 18, 18));
        setUpMap.put("PowerFaultFlag", Json2CodeUtil.byte2Str(readStrArray, 19, 19));
        setUpMap.put("DeviceFaultFlag", Json2CodeUtil.byte2Str(readStrArray, 20, 20));
        setUpMap.put("VoltageLowFlag", Json2CodeUtil.byte2Str(readStrArray, 21, 21));
        setUpMap.put("RunTime", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 22));
        setUpMap.put("UseTime", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 24));
        setUpMap.put("AddAlertFlag", Json2CodeUtil.int2Binary(Integer.parseInt(Json2CodeUtil.byte2Str(readStrArray, 26, 26))));
        setUpMap.put("AddAlertFlag2", Json2CodeUtil.int2Binary(Integer.parseInt(Json2CodeUtil.byte2Str(readStrArray, 27, 27))));
        setUpMap.put("AddAlertFlag3", Json2CodeUtil.int2Binary(Integer.parseInt(Json2CodeUtil.byte2Str(readStrArray, 28, 28))));
        setUpMap.put("AlertLevel", Json2CodeUtil.byte2Str(readStrArray, 29, 29));
        setUpMap.put("ConnectFlag", Json2CodeUtil.int2Binary(Integer.parseInt(Json2CodeUtil.byte2Str(readStrArray, 30, 30))));

        return setUpMap;
    }

    private static Map<String, String> getSecondRow(String[] readStrArray) {
        Map<String, String> setUpMap = new LinkedHashMap<>();

        // Joins the decimal text of bytes 0 to 49 without separators, so individual values cannot
        // be recovered by splitting.
        setUpMap.put("Flow", Json2CodeUtil.byte2Str(readStrArray, 0, 49));

        // strMin (byte 51) and strSec (byte 50) are each padded to two digits and joined as one
        // decimal number before conversion to 16-digit binary: 1 and 5 give "0105", i.e. 105,
        // stored as "0000000001101001". Values over 99 keep three digits, so 100 and 100 give
        // 100100.
        String strMin = Json2CodeUtil.byte2Str(readStrArray, 51, 51);
        while(strMin.length() < 2) {
            strMin = "0" + strMin;
        }

        String strSec = Json2CodeUtil.byte2Str(readStrArray, 50, 50);
        while(strSec.length() < 2) {
            strSec = "0" + strSec;
        }

        String strTime = Json2CodeUtil.int2Binary(Integer.parseInt(strMin + strSec));
        while(strTime.length() < 16) {
            strTime = "0" + strTime;
        }

        setUpMap.put("RampTime", strTime);
        setUpMap.put("sec", Json2CodeUtil.byte2Str(readStrArray, 50, 50));
        setUpMap.put("min", Json2CodeUtil.byte2Str(readStrArray, 51, 51));
        setUpMap.put("Pressure", Json2CodeUtil.byte2Str(readStrArray, 52, 52));
        setUpMap.put("Spo2", Json2CodeUtil.byte2Str(readStrArray, 53, 53));
        setUpMap.put("PR", Json2CodeUtil.byte2Str(readStrArray, 54, 54));
        setUpMap.put("Reverse", Json2CodeUtil.byte2Str(readStrArray, 55, 63));

        // After padding to 16 digits, the text starts with "1" only when the joined decimal number
        // is 32768 or more; 100100 has 17 binary digits and sets auto to "1", while 105 sets it to
        // "0".
        if (setUpMap.get("RampTime").startsWith("0")) {
            setUpMap.put("auto", "0");
        } else {
            setUpMap.put("auto", "1");
        }

        return setUpMap;
    }

    /**
     * Reads payload bytes 0 to 79. The order of keys built here is the field order creatSetUpCode
     * expects, so inserting or moving a key shifts every special-cased index there.
     */
    private static Map<String, String> getSetUpStrMap(String[] readStrArray) {
        Map<String, String> setUpMap = new LinkedHashMap<>();
        setUpMap.put("uInitP", Json2CodeUtil.byte2Str(readStrArray, 0, 0));
        setUpMap.put("uTreatP", Json2CodeUtil.byte2Str(readStrArray, 1, 1));
        setUpMap.put("uRamp", Json2CodeUtil.byte2Str(readStrArray, 2, 2));
        setUpMap.put("uAltitude_MaskP", Json2CodeUtil.byte2Str(readStrArray, 3, 3));
        setUpMap.put("uManualStep", Json2CodeUtil.byte2Str(readStrArray, 4, 4));

        // uSTAlarmSet1 and uFormat stay unpadded binary, while uFlags, uFlex, uAutoMode,
        // uMaskType, uPipeType and uFlags2 are padded to eight digits; creatSetUpCode reads all of
        // them back through binaryToDecimal, which ignores leading zeros.
        if (Integer.parseInt(Json2CodeUtil.byte2Str(readStrArray, 5, 5)) < 0) {
            setUpMap.put("uSTAlarmSet1", Json2CodeUtil.int2Binary(Integer.parseInt(Json2CodeUtil.byte2Str(readStrArray, 5, 5)) + 256));
        } else {
            setUpMap.put("uSTAlarmSet1", Json2CodeUtil.int2Binary(Integer.parseInt(Json2CodeUtil.byte2Str(readStrArray, 5, 5))));
        }

        setUpMap.put("uHeat", Json2CodeUtil.byte2Str(readStrArray, 6, 6));


        if (Integer.parseInt(Json2CodeUtil.byte2Str(readStrArray, 7, 7)) < 0) {
            StringBuilder uFlags = new StringBuilder(Json2CodeUtil.int2Binary(Integer.parseInt(Json2CodeUtil.byte2Str(readStrArray, 7, 7)) + 256));
            while (uFlags.length() < 8) {
                uFlags.insert(0, "0");
            }
            setUpMap.put("uFlags", uFlags.toString());
        } else {
            StringBuilder uFlags = new StringBuilder(Json2CodeUtil.int2Binary(Integer.parseInt(Json2CodeUtil.byte2Str(readStrArray, 7, 7))));
            while(uFlags.length() < 8) {
                uFlags.insert(0, "0");
            }
            setUpMap.put("uFlags", uFlags.toString());
        }

        String uFlex = "";
        if (Integer.parseInt(Json2CodeUtil.byte2Str(readStrArray, 8, 8)) < 0) {
            uFlex = Json2CodeUtil.int2Binary(Integer.parseInt(Json2CodeUtil.byte2Str(readStrArray, 8, 8)) + 256);
        } else {
            uFlex = Json2CodeUtil.int2Binary(Integer.parseInt(Json2CodeUtil.byte2Str(readStrArray, 8, 8)));
        }

        while(uFlex.length() < 8) {
            uFlex = "0" + uFlex;
        }
        setUpMap.put("uFlex", uFlex);

        setUpMap.put("uExFlag", Json2CodeUtil.byte2Str(readStrArray, 9, 9));
        setUpMap.put("uSTAlarmSet2", Json2CodeUtil.byte2Str(readStrArray, 10, 10));
        setUpMap.put("uiCodeMode", Json2CodeUtil.byte2Str(readStrArray, 11, 11));
        setUpMap.put("uMaxAPAP", Json2CodeUtil.byte2Str(readStrArray, 12, 12));
        String uAutoMode = Json2CodeUtil.int2Binary(Integer.parseInt(Json2CodeUtil.byte2Str(readStrArray, 13, 13)));
        while(uAutoMode.length() < 8) {
            uAutoMode = "0" + uAutoMode;
        }
        setUpMap.put("uAutoMode", uAutoMode);
        setUpMap.put("uResRate", Json2CodeUtil.byte2Str(readStrArray, 14, 14));
        setUpMap.put("uIE_Rate", Json2CodeUtil.byte2Str(readStrArray, 15, 15));
        setUpMap.put("uRampMax", Json2CodeUtil.byte2Str(readStrArray, 16, 16));
        setUpMap.put("uFormat", Json2CodeUtil.int2Binary(Integer.parseInt(Json2CodeUtil.byte2Str(readStrArray, 17, 17))));
        setUpMap.put("uTiMin", Json2CodeUtil.byte2Str(readStrArray, 18, 18));
        setUpMap.put("uTiMax", Json2CodeUtil.byte2Str(readStrArray, 19, 19));
        setUpMap.put("uTi", Json2CodeUtil.byte2Str(readStrArray, 20, 20));
        setUpMap.put("uSTAlarmSet3", Json2CodeUtil.byte2Str(readStrArray, 21, 21));
        setUpMap.put("uSTAlarmSet4", Json2CodeUtil.byte2Str(readStrArray, 22, 22));
        setUpMap.put("uPeriode", Json2CodeUtil.byte2Str(readStrArray, 23, 23));
        setUpMap.put("uLowRate", Json2CodeUtil.byte2Str(readStrArray, 24, 24));
        setUpMap.put("uLowSpO2", Json2CodeUtil.byte2Str(readStrArray, 25, 25));
        setUpMap.put("uDeFormat", Json2CodeUtil.byte2Str(readStrArray, 26, 26));
        // Each part is padded to two digits so creatSetUpCode can split the six-digit text back at
        // fixed positions.
        String uMacSetup1 = Json2CodeUtil.byte2Str(readStrArray, 27, 27);
        String uMacSetup2 = Json2CodeUtil.byte2Str(readStrArray, 28, 28);
        String uMacSetup3 = Json2CodeUtil.byte2Str(readStrArray, 29, 29);
        // Bytes 29, 28 and 27 are joined as two-digit decimal text, highest index first.
        setUpMap.put("uMacSetup", Json2CodeUtil.formateStr(uMacSetup3, 2) + Json2CodeUtil.formateStr(uMacSetup2, 2)
                + Json2CodeUtil.formateStr(uMacSetup1, 2));
        setUpMap.put("uPriority", Json2CodeUtil.byte2Str(readStrArray, 30, 30));
        setUpMap.put("uLanguage", Json2CodeUtil.byte2Str(readStrArray, 31, 31));
        String uMaskType = Json2CodeUtil.int2Binary(Integer.parseInt(Json2CodeUtil.byte2Str(readStrArray, 32, 32)));
        while (uMaskType.length() < 8) {
            uMaskType = "0" + uMaskType;
        }
        setUpMap.put("uMaskType", uMaskType);
        setUpMap.put("uAimVt", Json2CodeUtil.byte2Str(readStrArray, 33, 33));


        StringBuilder uPipeType = new StringBuilder(Json2CodeUtil.int2Binary(Integer.parseInt(Json2CodeUtil.byte2Str(readStrArray, 34, 34))));

        while (uPipeType.length() < 8) {
            uPipeType.insert(0, "0");
        }
        setUpMap.put("uPipeType", uPipeType.toString());

        setUpMap.put("uReserved3", Json2CodeUtil.byte2Str(readStrArray, 35, 35));
        setUpMap.put("uHeatTubeLevel", Json2CodeUtil.byte2Str(readStrArray, 36, 36));
        String uFlags2 = Json2CodeUtil.int2Binary(Integer.parseInt(Json2CodeUtil.byte2Str(readStrArray, 37, 37)));
        while (uFlags2.length() < 8) {
            uFlags2 = "0" + uFlags2;
        }
        setUpMap.put("uFlags2", uFlags2);
        setUpMap.put("uFlagASV", Json2CodeUtil.byte2Str(readStrArray, 38, 38));
        setUpMap.put("uASVMaxEPAP", Json2CodeUtil.byte2Str(readStrArray, 39, 39));
        setUpMap.put("ResLexDoctor", Json2CodeUtil.byte2Str(readStrArray, 40, 40));
        setUpMap.put("ResLexDoctorLevel", Json2CodeUtil.byte2Str(readStrArray, 41, 41));
        setUpMap.put("ResLexPatientLevel", Json2CodeUtil.byte2Str(readStrArray, 42, 42));
        setUpMap.put("HMEType", Json2CodeUtil.byte2Str(readStrArray, 43, 43));
        setUpMap.put("Cpap_Display_TreatP", Json2CodeUtil.byte2Str(readStrArray, 44, 44));
        setUpMap.put("Auto_Display_MinTreatP", Json2CodeUtil.byte2Str(readStrArray, 45, 45));
        setUpMap.put("Auto_Display_MaxTreatP", Json2CodeUtil.byte2Str(readStrArray, 46, 46));
        setUpMap.put("Auto_Display_TreatP", Json2CodeUtil.byte2Str(readStrArray, 47, 47));
        setUpMap.put(" AutoS_Display_EPAP", Json2CodeUtil.byte2Str(readStrArray, 48, 48));
        setUpMap.put("AutoS_Display_MinEPAP", Json2CodeUtil.byte2Str(readStrArray, 49, 49));
        setUpMap.put("AutoS_Display_MinIPAP", Json2CodeUtil.byte2Str(readStrArray, 50, 50));
        setUpMap.put("AutoS_Display_MaxIPAP", Json2CodeUtil.byte2Str(readStrArray, 51, 51));
        setUpMap.put("uReserved2", Json2CodeUtil.byte2Str(readStrArray, 52, 58));
        if (Integer.parseInt(Json2CodeUtil.byte2Str(readStrArray, 59, 59)) < 0) {
            setUpMap.put("uIntegralityFlag", String.valueOf(Integer.parseInt(Json2CodeUtil.byte2Str(readStrArray, 59, 59)) + 256));
        } else {
            setUpMap.put("uIntegralityFlag", Json2CodeUtil.byte2Str(readStrArray, 59, 59));
        }

        // Counts 1 to 5 and sets 1, 2, 3 and 5 are little-endian 16-bit values from byte pairs 60
        // to 77, while uConsumablesSet4 is the single byte 78; creatSetUpCode swaps exactly these
        // nine 16-bit fields back to little-endian.
        setUpMap.put("uConsumablesCount1", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 60));

        setUpMap.put("uConsumablesCount2", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 62));

        setUpMap.put("uConsumablesCount3", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 64));

        setUpMap.put("uConsumablesCount4", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 66));

        setUpMap.put("uConsumablesCount5", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 68));

        setUpMap.put("uConsumablesSet1", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 70));

        setUpMap.put("uConsumablesSet2", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 72));

        setUpMap.put("uConsumablesSet3", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 74));

        setUpMap.put("uConsumablesSet5", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 76));

        setUpMap.put("uConsumablesSet4", Json2CodeUtil.byte2Str(readStrArray, 78, 78));
        if (Integer.parseInt(Json2CodeUtil.byte2Str(readStrArray, 79, 79)) < 0) {
            setUpMap.put("uIntegralityFlagc", String.valueOf(Integer.parseInt(Json2CodeUtil.byte2Str(readStrArray, 79, 79)) + 256));
        } else {
            setUpMap.put("uIntegralityFlagc", Json2CodeUtil.byte2Str(readStrArray, 79, 79));
        }


        return setUpMap;
    }

    /**
     * Left-pads with zeros up to size and returns longer text unchanged, so "7" with size 2 gives
     * "07" and "123" stays "123".
     */
    public static String formateStr(String str, int size) {
        String result = str;
        while (result.length() < size) {
            result = "0" + result;
        }
        return result;
    }

    /**
     * Reads payload bytes 0 to 119. Byte 31 lies between chID and chVer and is not read; from byte
     * 46 on most fields are little-endian 16-bit values, with uSerial2 and nSummaryRcordNo read as
     * 32-bit.
     */
    private static Map<String, String> getFlagStrMap(String[] readStrArray) {

        Map<String, String> setUpMap = new LinkedHashMap<>();
        setUpMap.put("chLogo", Json2CodeUtil.ascByte2Str(readStrArray, 0, 7));
        setUpMap.put("chID", Json2CodeUtil.ascByte2Str(readStrArray, 8, 30));

        String ver = Json2CodeUtil.ascByte2Str(readStrArray, 32, 39);
        // An 8-character version without a dot is rebuilt from its first five characters as one,
        // two and two digits, e.g. "10203" followed by three more characters becomes "1.02.03";
        // the last three characters are dropped.
        if (!ver.contains(".")) {
            ver = ver.charAt(0) + "." + ver.substring(1, 3) + "." + ver.substring(3, 5);
        }

        setUpMap.put("chVer", ver);

        setUpMap.put("uType", Json2CodeUtil.byte2Str(readStrArray, 40, 40));
        setUpMap.put("uYear", Json2CodeUtil.byte2Str(readStrArray, 41, 41));
        setUpMap.put("uMonth", Json2CodeUtil.byte2Str(readStrArray, 42, 42));
        setUpMap.put("uDate", Json2CodeUtil.byte2Str(readStrArray, 43, 43));
        setUpMap.put("uMainVer", Json2CodeUtil.byte2Str(readStrArray, 44, 44));
        setUpMap.put("uSubVer", Json2CodeUtil.byte2Str(readStrArray, 45, 45));
        setUpMap.put("uSerial1", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 46));
        setUpMap.put("uSerial2", Json2CodeUtil.getConsumablesRecordStr2(readStrArray, 48));
        setUpMap.put("uManufacture", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 52));
        setUpMap.put("uSimpleManu", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 54));
        setUpMap.put("uWorker1", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 56));
        setUpMap.put("uWorker2", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 58));
        setUpMap.put("uWorker3", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 60));
        setUpMap.put("uWorker4", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 62));
        setUpMap.put("nT1_C", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 64));
        setUpMap.put("nT1", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 66));
        setUpMap.put("nT2", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 68));
        setUpMap.put("nP1_0", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 70));
        setUpMap.put("nP1_20", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 72));
        setUpMap.put("nP2_0", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 74));
        setUpMap.put("nT_Alarm", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 76));
        setUpMap.put("nSnore", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 78));
        setUpMap.put("nFlow_0_0", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 80));
        setUpMap.put("nFlow_20_0", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 82));
        setUpMap.put("nFlow_0_0_T2", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 84));
        setUpMap.put("nSpeed_20hpa", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 86));
        setUpMap.put("nTemp_20hpa", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 88));
        setUpMap.put("nElec_20hpa", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 90));
        setUpMap.put("MotorType", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 92));
        setUpMap.put("MotorVersion", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 94));
        setUpMap.put("PowerOffCnt", Json2CodeUtil.byte2Str(readStrArray, 96, 96));
        setUpMap.put("ErrAlarmNo", Json2CodeUtil.byte2Str(readStrArray, 97, 97));

        setUpMap.put("nZeroFlow", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 98));
        setUpMap.put("uFuncFlag", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 100));
        setUpMap.put("uExHostType", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 102));
        setUpMap.put("nZeroFlow0", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 104));
        setUpMap.put("nreserved1", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 106));
        setUpMap.put("nSummaryRcordNo", Json2CodeUtil.getConsumablesRecordStr2(readStrArray, 108));

        setUpMap.put("chLogo_sub", Json2CodeUtil.ascByte2Str(readStrArray, 112, 115));
        setUpMap.put("chVer_sub", Json2CodeUtil.ascByte2Str(readStrArray, 116, 119));

        return setUpMap;
    }

    /**
     * Reads payload bytes 0 to 71. Fields divided by 2.0 or 10.0 become decimal text, so a raw
     * byte of 21 gives "10.5" and a 16-bit value of 123 gives "12.3"; uRecordNo and
     * uTotalComplMinute are 32-bit little-endian.
     */
    private static Map<String, String> getSummaryStrMap(String[] readStrArray, String recordCode) {
        Map<String, String> setUpMap = new LinkedHashMap<>();
        setUpMap.put("uYear", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 0));
        setUpMap.put("uMonth", Json2CodeUtil.formateStr(Json2CodeUtil.byte2Str(readStrArray, 2, 2), 2));
        setUpMap.put("uDay", Json2CodeUtil.formateStr(Json2CodeUtil.byte2Str(readStrArray, 3, 3), 2));
        setUpMap.put("uHour", Json2CodeUtil.byte2Str(readStrArray, 4, 4));
        setUpMap.put("uMinute", Json2CodeUtil.byte2Str(readStrArray, 5, 5));
        setUpMap.put("uSecond", Json2CodeUtil.byte2Str(readStrArray, 6, 6));
        setUpMap.put("uWeekday", Json2CodeUtil.byte2Str(readStrArray, 7, 7));
        setUpMap.put("uStructSize", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 8));
        setUpMap.put("uDate", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 10));
        setUpMap.put("uFlag", Json2CodeUtil.byte2Str(readStrArray, 12, 12));
        setUpMap.put("uInitP", String.valueOf(Integer.parseInt(Json2CodeUtil.byte2Str(readStrArray, 13, 13)) / 2.0));
        setUpMap.put("uAvgTreatP", String.valueOf(Integer.parseInt(Json2CodeUtil.byte2Str(readStrArray, 14, 14)) / 2.0));
        setUpMap.put("uP95", String.valueOf(Integer.parseInt(Json2CodeUtil.byte2Str(readStrArray, 15, 15)) / 2.0));
        setUpMap.put("uLeakMinutes", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 16));
        setUpMap.put("uTreatMinutes", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 18));
        setUpMap.put("uAvgPR", Json2CodeUtil.byte2Str(readStrArray, 20, 20));
        setUpMap.put("uEIP", String.valueOf(Integer.parseInt(Json2CodeUtil.byte2Str(readStrArray, 21, 21)) / 2.0));
        setUpMap.put("uMinSpO2", Json2CodeUtil.byte2Str(readStrArray, 22, 22));
        setUpMap.put("uAvgSpO2", Json2CodeUtil.byte2Str(readStrArray, 23, 23));
        setUpMap.put("uODI", String.valueOf(Integer.parseInt(Json2CodeUtil.getConsumablesRecordStr(readStrArray, 24)) / 10.0));
        setUpMap.put("uSNI", String.valueOf(Integer.parseInt(Json2CodeUtil.getConsumablesRecordStr(readStrArray, 26)) / 10.0));
        setUpMap.put("uRecordNo", Json2CodeUtil.getConsumablesRecordStr2(readStrArray, 28));
        setUpMap.put("uAHI", String.valueOf(Integer.parseInt(Json2CodeUtil.getConsumablesRecordStr(readStrArray, 32)) / 10.0));
        setUpMap.put("uSpO2Minutes", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 34));
        setUpMap.put("uTotalComplMinute", Json2CodeUtil.getConsumablesRecordStr2(readStrArray, 36));
        setUpMap.put("uMaxResRate", Json2CodeUtil.byte2Str(readStrArray, 40, 40));
        setUpMap.put("uAvgResRate", Json2CodeUtil.byte2Str(readStrArray, 41, 41));
        setUpMap.put("uSpontaneousInspRatio", Json2CodeUtil.byte2Str(readStrArray, 42, 42));
        setUpMap.put("uSpontaneousExpRatio", Json2CodeUtil.byte2Str(readStrArray, 43, 43));
        setUpMap.put("uMaxTidalVolume", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 44));
        setUpMap.put("uAvgTidalVolume", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 46));
        setUpMap.put("uMaxMinuteVent", String.valueOf(Integer.parseInt(Json2CodeUtil.getConsumablesRecordStr(readStrArray, 48)) / 10.0));
        setUpMap.put("uAvgMinuteVent", String.valueOf(Integer.parseInt(Json2CodeUtil.getConsumablesRecordStr(readStrArray, 50)) / 10.0));
        setUpMap.put("uAvgLeakVent", String.valueOf(Integer.parseInt(Json2CodeUtil.getConsumablesRecordStr(readStrArray, 52)) / 10.0));
        setUpMap.put("uCAI", String.valueOf(Integer.parseInt(Json2CodeUtil.getConsumablesRecordStr(readStrArray, 54)) / 10.0));
        setUpMap.put("uVt_95", Json2CodeUtil.getConsumablesRecordStr(readStrArray, 56));
        setUpMap.put("uMV_95", String.valueOf(Integer.parseInt(Json2CodeUtil.getConsumablesRecordStr(readStrArray, 58)) / 10.0));
        setUpMap.put("uRR_95", Json2CodeUtil.byte2Str(readStrArray, 60, 60));
        setUpMap.put("uEI_Min", String.valueOf(Integer.parseInt(Json2CodeUtil.byte2Str(readStrArray, 61, 61)) / 10.0));
        setUpMap.put("uEI_5", String.valueOf(Integer.parseInt(Json2CodeUtil.byte2Str(readStrArray, 62, 62)) / 10.0));
        setUpMap.put("uEI_Median", String.valueOf(Integer.parseInt(Json2CodeUtil.byte2Str(readStrArray, 63, 63)) / 10.0));
        setUpMap.put("uAI", String.valueOf(Integer.parseInt(Json2CodeUtil.getConsumablesRecordStr(readStrArray, 64)) / 10.0));
        setUpMap.put("uLeak95", String.valueOf(Integer.parseInt(Json2CodeUtil.getConsumablesRecordStr(readStrArray, 66)) / 10.0));

        String temp1 = Json2CodeUtil.byte2Str(readStrArray, 68, 68);
        String temp2 = Json2CodeUtil.byte2Str(readStrArray, 69, 69);
        String temp3 = Json2CodeUtil.byte2Str(readStrArray, 70, 70);
        // Joins bytes 70, 69 and 68 as decimal text, highest index first.
        setUpMap.put("uReserved", temp3 + temp2 + temp1);
        setUpMap.put("uCheckSum", Json2CodeUtil.byte2Str(readStrArray, 71, 71));

        // The year is padded to at least four digits and month and day to two, giving yyyyMMdd
        // text; the time fields are not padded and are not part of it.
        setUpMap.put("dateStr", setUpMap.get("uYear") + setUpMap.get("uMonth") + setUpMap.get("uDay"));
        setUpMap.put("recordCode", recordCode);
        return setUpMap;
    }

    /**
     * Reverses characters, not byte pairs, so "0a01" becomes "10a0" rather than "010a".
     */
    public static String reverseStr(String str) {
        StringBuilder s = new StringBuilder(str);
        s.reverse();
        return s.toString();
    }

    // little-endian 16-bit value as a zero-padded decimal string
    private static String getConsumablesRecordStr(String[] strArray, int head) {
        // Byte head is the low half and head + 1 the high half: [44, 1] gives "2c" and "01",
        // joined as "012c" = 300 and padded to "0300". Results reach 65535, five digits, and the
        // array must hold index head + 1.
        String thex = Json2CodeUtil.toHex(Integer.parseInt(strArray[head]));
        if (thex.length() < 2) {
            thex = "0" + thex;
        }

        String thex0 = Json2CodeUtil.toHex(Integer.parseInt(strArray[head + 1]));
        if (thex0.length() < 2) {
            thex0 = "0" + thex0;
        }
        String result = String.valueOf(Integer.parseInt(thex0 + thex, 16));
        while (result.length() < 4) {
            result = "0" + result;
        }

        return result;
    }

    // little-endian 32-bit value as a zero-padded decimal string
    private static String getConsumablesRecordStr2(String[] strArray, int head) {
        // Bytes head to head + 3 are read low to high: [0, 0, 1, 0] gives "00010000" = 65536. A
        // top byte of 0x80 or more gives a number above Integer.MAX_VALUE, so Integer.parseInt
        // throws NumberFormatException.
        String thex0 = Json2CodeUtil.toHex(Integer.parseInt(strArray[head]));
        if (thex0.length() < 2) {
            thex0 = "0" + thex0;
        }

        String thex1 = Json2CodeUtil.toHex(Integer.parseInt(strArray[head + 1]));
        if (thex1.length() < 2) {
            thex1 = "0" + thex1;
        }

        String thex2 = Json2CodeUtil.toHex(Integer.parseInt(strArray[head + 2]));
        if (thex2.length() < 2) {
            thex2 = "0" + thex2;
        }

        String thex3 = Json2CodeUtil.toHex(Integer.parseInt(strArray[head + 3]));
        if (thex3.length() < 2) {
            thex3 = "0" + thex3;
        }

        String result = String.valueOf(Integer.parseInt(thex3 + thex2 + thex1 + thex0, 16));
        while (result.length() < 4) {
            result = "0" + result;
        }

        return result;
    }

    /**
     * Encodes a comma-separated settings list into the hex payload getSetUpStrMap reads, where
     * field i matches the i-th key of that map. The text from the second character up to, not
     * including, the last comma is used, so "[1,2,3]" yields only fields 1 and 2; spaces are
     * removed before splitting.
     */
    public static String creatSetUpCode(String datastr) {
        String data = datastr.substring(1, datastr.lastIndexOf(","));
        String dataCode = "";
        data = data.replaceAll(" ", "");
        String[] strings = data.split(",");
        List<Integer> all16 = new ArrayList<>();
        all16.add(0x34);
        all16.add(0x35);
        all16.add(0x36);
        all16.add(0x37);
        all16.add(0x38);
        all16.add(0x39);
        all16.add(0x3a);
        all16.add(0x3b);
        all16.add(0x3c);
        for (int i = 0; i < strings.length; i++) {
            String str = "";
            // Field 0x1B (uMacSetup) is padded to six decimal digits and cut into three two-digit
            // numbers, each written as one hex byte in reverse order, so "010203" gives "030201",
            // matching the order getSetUpStrMap joins bytes 29, 28 and 27.
            if (i == 0x1B) {
                str = strings[i];
                while (str.length() < 6) {
                    str = "0" + str;
                }
                String str1 = Integer.toHexString(Integer.parseInt(str.substring(0, 2)));
                String str2 = Integer.toHexString(Integer.parseInt(str.substring(2, 4)));
                String str3 = Integer.toHexString(Integer.parseInt(str.substring(4, 6)));
                if (str1.length() < 2) {
                    str1 = "0" + str1;
                }
                if (str2.length() < 2) {
                    str2 = "0" + str2;
                }
                if (str3.length() < 2) {
                    str3 = "0" + str3;
                }
                str = str3 + str2 + str1;
            } else if (i == 5 || i == 8 || i == 0x20 || i == 0x23 || i == 7 || i == 13 || i == 17 || i == 30) {
                int decimal = binaryToDecimal(Integer.parseInt(strings[i]));
                str = Integer.toHexString(decimal);
            } else {
                // Other fields are decimal numbers written as hex; values above 255 produce more
                // than two hex digits.
                str = Integer.toHexString(Integer.parseInt((strings[i])));
            }

            if (str.length() < 2) {
                str = "0" + str;
            }

            // The 16-bit fields are padded to four hex digits and their two bytes swapped to
            // little-endian: 300 gives "012c" and then "2c01".
            if (all16.contains(i)) {
                while (str.length() < 4) {
                    str = "0" + str;
                }
                String str1 = str.substring(0, 2);
                String str2 = str.substring(2, 4);
                str = str2 + str1;
            }
            // Field 0x32 (uReserved2) is left-padded to 14 hex digits, which is seven bytes.
            if (i == 0x32) {
                while (str.length() < 14) {
                    str = "0" + str;
                }

            }
            // Fields are appended in list order with no separator, so each must already have its
            // final width here.
            dataCode = dataCode + str;
        }

        return dataCode;
    }

    /**
     * Turns comma-separated decimals into hex bytes, giving the first value two bytes and each
     * later value one, then swaps the first two bytes so the first value is little-endian:
     * "300,5,9" gives "012c0509" and then "2c010509", the layout getSummaryStrMap reads for uYear,
     * uMonth and uDay.
     */
    public static String date2code(String str) {

        String str2 = "";
        String[] strings = str.split(",");
        for (int i = 0; i < strings.length; i++) {
            String str1 = Integer.toHexString(Integer.parseInt(strings[i]));
            if (str1.length() < 2) {
                str1 = "0" + str1;
            }

            if (i == 0) {
                // Only the first value is widened to four digits; later values above 255 still
                // produce more than two hex digits.
                while (str1.length() < 4) {
                    str1 = "0" + str1;
                }
            }

            str2 = str2 + str1;
        }

        String result = str2.substring(2, 4);
        result = result + str2.substring(0, 2);
        result = result + str2.substring(4, str2.length());
        return result;
    }


}
