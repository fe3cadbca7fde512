package com.belvitra.shashatna.player.widgets;

import kotlin.Pair;
import java.util.Map;
import kotlin.collections.MapsKt;

// Lookup of city names (English and Arabic) to (latitude, longitude).
public abstract class SaudiCities {
    public static final Map<String, Pair<Double, Double>> coords;

    static {
        // 32 keys cover 14 cities. Every city has an English and an Arabic key, and makkah and
        // madinah have four keys each. All keys of one city share the same coordinates.
        Pair[] pairArr = new Pair[32];
        // Each value is Pair(latitude, longitude) in decimal degrees; for example, riyadh maps to
        // (24.7136, 46.6753).
        Pair pair = new Pair("riyadh", new Pair(Double.valueOf(24.7136d), Double.valueOf(46.6753d)));
        Pair pair2 = new Pair("الرياض", new Pair(Double.valueOf(24.7136d), Double.valueOf(46.6753d)));
        Pair pair3 = new Pair("jeddah", new Pair(Double.valueOf(21.4858d), Double.valueOf(39.1925d)));
        Pair pair4 = new Pair("جدة", new Pair(Double.valueOf(21.4858d), Double.valueOf(39.1925d)));
        // English keys are all lower case and the lookup matches exact strings, so "Makkah" finds
        // nothing unless the caller lower-cases it first. Arabic keys must match as written.
        Pair pair5 = new Pair("makkah", new Pair(Double.valueOf(21.3891d), Double.valueOf(39.8579d)));
        Pair pair6 = new Pair("mecca", new Pair(Double.valueOf(21.3891d), Double.valueOf(39.8579d)));
        Pair pair7 = new Pair("مكة", new Pair(Double.valueOf(21.3891d), Double.valueOf(39.8579d)));
        // The long Arabic form is a separate key, and a name with extra spaces would not match.
        Pair pair8 = new Pair("مكة المكرمة", new Pair(Double.valueOf(21.3891d), Double.valueOf(39.8579d)));
        Pair pair9 = new Pair("madinah", new Pair(Double.valueOf(24.4672d), Double.valueOf(39.6111d)));
        Pair pair10 = new Pair("medina", new Pair(Double.valueOf(24.4672d), Double.valueOf(39.6111d)));
        Pair pair11 = new Pair("المدينة", new Pair(Double.valueOf(24.4672d), Double.valueOf(39.6111d)));
        Pair pair12 = new Pair("المدينة المنورة", new Pair(Double.valueOf(24.4672d), Double.valueOf(39.6111d)));
        Pair pair13 = new Pair("dammam", new Pair(Double.valueOf(26.4207d), Double.valueOf(50.0888d)));
        Pair pair14 = new Pair("الدمام", new Pair(Double.valueOf(26.4207d), Double.valueOf(50.0888d)));
        Pair pair15 = new Pair("khobar", new Pair(Double.valueOf(26.2172d), Double.valueOf(50.1971d)));
        Pair pair16 = new Pair("الخبر", new Pair(Double.valueOf(26.2172d), Double.valueOf(50.1971d)));
        Pair pair17 = new Pair("taif", new Pair(Double.valueOf(21.2703d), Double.valueOf(40.4158d)));
        Pair pair18 = new Pair("الطائف", new Pair(Double.valueOf(21.2703d), Double.valueOf(40.4158d)));
        Pair pair19 = new Pair("abha", new Pair(Double.valueOf(18.2164d), Double.valueOf(42.5053d)));
        Pair pair20 = new Pair("أبها", new Pair(Double.valueOf(18.2164d), Double.valueOf(42.5053d)));
        Pair pair21 = new Pair("tabuk", new Pair(Double.valueOf(28.3835d), Double.valueOf(36.5662d)));
        Pair pair22 = new Pair("تبوك", new Pair(Double.valueOf(28.3835d), Double.valueOf(36.5662d)));
        Pair pair23 = new Pair("buraydah", new Pair(Double.valueOf(26.326d), Double.valueOf(43.975d)));
        Pair pair24 = new Pair("بريدة", new Pair(Double.valueOf(26.326d), Double.valueOf(43.975d)));
        Pair pair25 = new Pair("hail", new Pair(Double.valueOf(27.5114d), Double.valueOf(41.7208d)));
        Pair pair26 = new Pair("حائل", new Pair(Double.valueOf(27.5114d), Double.valueOf(41.7208d)));
        Pair pair27 = new Pair("jazan", new Pair(Double.valueOf(16.8892d), Double.valueOf(42.5511d)));
        Pair pair28 = new Pair("جازان", new Pair(Double.valueOf(16.8892d), Double.valueOf(42.5511d)));
        Pair pair29 = new Pair("najran", new Pair(Double.valueOf(17.5656d), Double.valueOf(44.2289d)));
        Pair pair30 = new Pair("نجران", new Pair(Double.valueOf(17.5656d), Double.valueOf(44.2289d)));
        // The English key hofuf and the Arabic key الأحساء are different names that share one
        // point.
        Pair pair31 = new Pair("hofuf", new Pair(Double.valueOf(25.383d), Double.valueOf(49.586d)));
        Pair pair32 = new Pair("الأحساء", new Pair(Double.valueOf(25.383d), Double.valueOf(49.586d)));
        // Array order becomes the map's iteration order.
        pairArr[0] = pair;
        pairArr[1] = pair2;
        pairArr[2] = pair3;
        pairArr[3] = pair4;
        pairArr[4] = pair5;
        pairArr[5] = pair6;
        pairArr[6] = pair7;
        pairArr[7] = pair8;
        pairArr[8] = pair9;
        pairArr[9] = pair10;
        pairArr[10] = pair11;
        pairArr[11] = pair12;
        pairArr[12] = pair13;
        pairArr[13] = pair14;
        pairArr[14] = pair15;
        pairArr[15] = pair16;
        pairArr[16] = pair17;
        pairArr[17] = pair18;
        pairArr[18] = pair19;
        pairArr[19] = pair20;
        pairArr[20] = pair21;
        pairArr[21] = pair22;
        pairArr[22] = pair23;
        pairArr[23] = pair24;
        pairArr[24] = pair25;
        pairArr[25] = pair26;
        pairArr[26] = pair27;
        pairArr[27] = pair28;
        pairArr[28] = pair29;
        pairArr[29] = pair30;
        pairArr[30] = pair31;
        pairArr[31] = pair32;
        // mapOf keeps insertion order. If two pairs had the same key, the later one would replace
        // the earlier value.
        coords = MapsKt.mapOf(pairArr);
    }
}
