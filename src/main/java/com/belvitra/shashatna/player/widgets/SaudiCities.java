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
        // Each value is Pair(latitude, longitude) in decimal degrees; for example, riyadh maps to
        // (24.7136, 46.6753).
        // Argument order becomes the map's iteration order: mapOf keeps insertion order. If two pairs
        // had the same key, the later one would replace the earlier value.
        coords = MapsKt.mapOf(
                new Pair<>("riyadh", new Pair<>(24.7136d, 46.6753d)),
                new Pair<>("الرياض", new Pair<>(24.7136d, 46.6753d)),
                new Pair<>("jeddah", new Pair<>(21.4858d, 39.1925d)),
                new Pair<>("جدة", new Pair<>(21.4858d, 39.1925d)),
                // English keys are all lower case and the lookup matches exact strings, so "Makkah" finds
                // nothing unless the caller lower-cases it first. Arabic keys must match as written.
                new Pair<>("makkah", new Pair<>(21.3891d, 39.8579d)),
                new Pair<>("mecca", new Pair<>(21.3891d, 39.8579d)),
                new Pair<>("مكة", new Pair<>(21.3891d, 39.8579d)),
                // The long Arabic form is a separate key, and a name with extra spaces would not match.
                new Pair<>("مكة المكرمة", new Pair<>(21.3891d, 39.8579d)),
                new Pair<>("madinah", new Pair<>(24.4672d, 39.6111d)),
                new Pair<>("medina", new Pair<>(24.4672d, 39.6111d)),
                new Pair<>("المدينة", new Pair<>(24.4672d, 39.6111d)),
                new Pair<>("المدينة المنورة", new Pair<>(24.4672d, 39.6111d)),
                new Pair<>("dammam", new Pair<>(26.4207d, 50.0888d)),
                new Pair<>("الدمام", new Pair<>(26.4207d, 50.0888d)),
                new Pair<>("khobar", new Pair<>(26.2172d, 50.1971d)),
                new Pair<>("الخبر", new Pair<>(26.2172d, 50.1971d)),
                new Pair<>("taif", new Pair<>(21.2703d, 40.4158d)),
                new Pair<>("الطائف", new Pair<>(21.2703d, 40.4158d)),
                new Pair<>("abha", new Pair<>(18.2164d, 42.5053d)),
                new Pair<>("أبها", new Pair<>(18.2164d, 42.5053d)),
                new Pair<>("tabuk", new Pair<>(28.3835d, 36.5662d)),
                new Pair<>("تبوك", new Pair<>(28.3835d, 36.5662d)),
                new Pair<>("buraydah", new Pair<>(26.326d, 43.975d)),
                new Pair<>("بريدة", new Pair<>(26.326d, 43.975d)),
                new Pair<>("hail", new Pair<>(27.5114d, 41.7208d)),
                new Pair<>("حائل", new Pair<>(27.5114d, 41.7208d)),
                new Pair<>("jazan", new Pair<>(16.8892d, 42.5511d)),
                new Pair<>("جازان", new Pair<>(16.8892d, 42.5511d)),
                new Pair<>("najran", new Pair<>(17.5656d, 44.2289d)),
                new Pair<>("نجران", new Pair<>(17.5656d, 44.2289d)),
                // The English key hofuf and the Arabic key الأحساء are different names that share one
                // point.
                new Pair<>("hofuf", new Pair<>(25.383d, 49.586d)),
                new Pair<>("الأحساء", new Pair<>(25.383d, 49.586d)));
    }
}
