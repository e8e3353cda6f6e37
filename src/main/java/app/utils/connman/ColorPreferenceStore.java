/*
 * Keeps color preferences per UUID in one process-wide map, loaded lazily the first time it is
 * needed from a zip archive that holds a single XML entry. When the v2 file is missing, the v1
 * file is read instead and its keys are rewritten into the grouped form. Callers get a store
 * through forUuid, which marks the UUID active and creates an empty store if none exists. Setters
 * change the default color or the key map, stamp lastUsed and rewrite the whole archive. On each
 * write, stores that are inactive and unused for over 30 days are dropped. Lookups join key parts
 * into URL-encoded keys and fall back to shorter prefixes, then to the default color.
 */
package app.utils.connman;

import com.google.common.base.Suppliers;
import com.thoughtworks.xstream.XStream;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.pmw.tinylog.Logger;

import app.utils.AppPaths;
import app.utils.Serializer;
import t3.utils.gui.ColorCache;

/**
 * A store for color preferences.
 * Use forUuid to load the color preferences from the storage for a given UUID.
 */
public class ColorPreferenceStore implements Serializable, Cloneable {
    // Number of days since a color preference was last used that it can be deleted from the store
    private static final int MAX_UNUSED_DAYS = 30;

    // Key groups
    public static final String VIEWS_GROUP = "$Views";
    public static final String SYSTEM_GROUP = "$System";
    public static final String COLLECTIONS_GROUP = "$Collections";
    public static final String COLLECTION_HISTORY_GROUP = "$CollectionHistory";
    public static final String FUNCTIONS_GROUP = "$Functions";
    public static final String USERS_GROUP = "$Users";
    public static final String ROLES_GROUP = "$Roles";
    static final Integer TWO = 2;

    private static final String V1_FILE_NAME = "color_preferences.dat";
    private static final String V2_FILE_NAME = "color_preferences_v2.dat";

    /**
     * Name of the only zip entry; loading reads it and saving writes it.
     */
    private static final String PROPERTIES_ENTRY_NAME = "3T.colors.properties";

    private static final String KEY_SEPARATOR = ":$:";
    /**
     * The same separator escaped for String.split, because "$" is a regex anchor and would
     * otherwise match the end of input.
     */
    private static final String KEY_SEPARATOR_REGEX = ":\\$:";

    /**
     * Stores whose UUID is in this set are never pruned. setActiveUuids replaces the reference
     * with the caller's own set, so later forUuid calls add to that set.
     */
    private static Set activeUuids = new HashSet();

    /**
     * Suppliers.memoize runs loadColorStore once, on the first get, and then returns the same map.
     * The supplier object itself is the monitor that refreshActive, forUuid, saveColorStore and
     * copyFrom lock on.
     */
    private static final Supplier<Map<UUID, ColorPreferenceStore>>
        colorStore = Suppliers.memoize(ColorPreferenceStore::loadColorStore);

    /**
     * Returns an empty map when no file exists or when reading fails, so callers never get null
     * and later saves write a fresh v2 file.
     */
    private static Map loadColorStore() {
        Path path = AppPaths.resolve(V2_FILE_NAME);
        boolean flag = false;

        // If the v2 file exists it is used as it is; otherwise the v1 path is tried and flagged so
        // its keys get migrated.
        if ((path != null) && Files.exists(path)) {
        } else {
            path = AppPaths.resolve(V1_FILE_NAME);
            flag = true;
        }
        // AppPaths.resolve may yield null, so that case is treated the same as a missing file.
        if ((path == null) || !Files.exists(path)) {
            Logger.info("Color property file does not exist. Unable to load color properties.");
            return new HashMap();
        }

        // Any failure opening the archive or deserializing it is logged by the catch below, and an
        // empty map is returned.
        try (
                ZipFile zipFile = new ZipFile(path.toFile());
                InputStream inputStream =
                    zipFile.getInputStream(zipFile.getEntry(PROPERTIES_ENTRY_NAME));
        ) {
            Map colors = (Map) Serializer.fromXML(inputStream);
            // Migration changes the loaded stores in place; the converted keys reach disk only on
            // the next save, which writes the v2 file.
            if (flag) {
                convertV1Colors(colors);
            }
            return colors;
        } catch (Exception e) {
            Logger.error(e, "Unable to load color preferences.");
        }
        return new HashMap();
    }

    /**
     * Null store values are skipped; every other store has its keys rewritten by migrateKeys.
     */
    private static void convertV1Colors(Map colors) {
        Logger.debug("Converting v1 color preferences");
        for (Object key : colors.keySet()) {
            Logger.debug(key.toString());
            ColorPreferenceStore colorStore = (ColorPreferenceStore)colors.get(key);
            if (colorStore != null) {
                colorStore.migrateKeys();
            }
        }
    }

    private static boolean saveColorStore()
    {
        // The lock makes pruning and serializing atomic against forUuid, refreshActive and
        // copyFrom.
        synchronized (colorStore) {
            return writeColorStore();
        }
    }


    /**
     * Returns true only after the entry has been fully serialized. Files.newOutputStream truncates
     * an existing v2 file, so a failure partway through can leave it incomplete.
     */
    private static boolean writeColorStore() {
        if (null == colorStore.get()) {
            Logger.error("Nothing to save.");
            return false;
        }

        Path path = AppPaths.resolve(V2_FILE_NAME);
        if (path == null) {
            Logger.error("Unable to save color preferences. Failed to create path.");
            return false;
        }

        // Pruning removes entries from the in-memory map too, not just from what gets written.
        pruneExpired();

        try (
                OutputStream bos = new BufferedOutputStream(Files.newOutputStream(path));
                ZipOutputStream zipStream =
                        new ZipOutputStream(bos, StandardCharsets.UTF_8);
        ) {
            // Try-with-resources closes zipStream before bos, which finishes the zip entry and the
            // archive before the file is closed.
            zipStream.putNextEntry(new ZipEntry(PROPERTIES_ENTRY_NAME));
            Serializer.toXML(colorStore.get(), zipStream);

            return true;
        } catch (Exception e) {
            Logger.error(e, "Unable to save color preferences");
        }
        return false;
    }

    /**
     * A null RGB stays null, which callers read as "no color".
     */
    private static Color toSwtColor(RGB rgb) {
        if (rgb != null) {
            return ColorCache.getColor(rgb);
        }
        return null;
    }

    /**
     * Accepts three comma-separated integers from 0 to 255, with spaces allowed. For example, "12,
     * 34,56" gives RGB(12,34,56). "1,2" or "300,0,0" logs a warning and returns null, and so does
     * non-numeric text, through Integer.valueOf. An empty string returns null without a warning.
     */
    private static RGB parseRgb(String s) {
        if (s.isEmpty()) {
            return null;
        }

        RGB rgb = null;
        try {
            List<Integer> rgbValues = Arrays.stream(s.split(",")).map(String::trim).map(Integer::valueOf)
                .collect(Collectors.toList());
            if (rgbValues.size() != 3) {
                throw new NumberFormatException("Number of arguments is wrong");
            }
            if (rgbValues.stream().anyMatch(value -> value < 0 || value > 255)) {
                throw new NumberFormatException("Argument out of range");
            }
            rgb = new RGB(rgbValues.get(0), rgbValues.get(1), rgbValues.get(2));
        } catch (NumberFormatException e) {
            Logger.warn(e, s);
        }
        return rgb;
    }

    public static void registerConverters(XStream xstream) {
        xstream.registerConverter(new ColorPreferenceConverter());
        // Serialized stores appear under the short element name "CPS" in the XML.
        xstream.aliasType("CPS", ColorPreferenceStore.class);
    }

    /**
     * Set the active UUIDs for the app configuration. Stores of other UUIDs are dropped
     * when the color store is written to disk and they have been unused for too long.
     * 
     * @param uuids - set of UUIDs
     */
    public static void setActiveUuids(Set uuids)
    {
        // Every store whose UUID is in the new set then has lastUsed set to now. Nothing is saved
        // here.
        activeUuids = uuids;
        refreshActive();
    }

    private static void refreshActive()
    {
        synchronized (colorStore) {
            // Only UUIDs that already have a store are touched; refreshActive creates no stores.
            colorStore.get().forEach((uuid, cps) -> {
                if (activeUuids.contains(uuid)) {
                    cps.touch();
                }
            });
        }
    }

    private static void pruneExpired()
    {
        // Removing through keySet deletes the map entries. An entry is removed only if its UUID is
        // inactive and its store is expired. For example, a store last used 31 days ago gives
        // toDays 31 > 30 and is removed, while one used exactly 30 days ago is kept.
        colorStore.get().keySet().removeIf(
                uuid -> !activeUuids.contains(uuid) && colorStore.get().get(uuid).isExpired());
    }

    private boolean isExpired()
    {
        // A null lastUsed counts as expired, so a store that was never touched goes at the next
        // write unless its UUID is active.
        return (lastUsed == null) || Duration.between(lastUsed, Instant.now()).toDays() > MAX_UNUSED_DAYS;
    }

    public static ColorPreferenceStore forUuid(UUID uuid)
    {
        // The UUID is marked active before the store is fetched, so this store is never pruned
        // during this session.
        activeUuids.add(uuid);
        synchronized (colorStore) {
            // A newly created store has lastUsed null and no colors until a setter touches and
            // saves it.
            return colorStore.get().computeIfAbsent(uuid, id -> new ColorPreferenceStore());
        }
    }

    /**
     * Set by touch, and compared against MAX_UNUSED_DAYS when pruning.
     */
    Instant lastUsed = null;

    // The default color (not tied to any collection and database)
    RGB defaultColor = null;

    // Colors by URL-encoded key, the key parts joined by ":$:", for example:
    //   host:$:$System:$:db.coll
    //   host:$:$Collections:$:db.coll
    //   host:$:$Buckets:$:bucketPrefix
    //
    // Lookups fall back to shorter keys and finally to the default color.
    Map<String, RGB> colorMap = new HashMap<>();

    /**
     * Rebuilds colorMap from v1 keys. For example, "host:$:db.coll" becomes
     * "host:$:$System:$:db.coll" or "host:$:$Collections:$:db.coll", depending on
     * isSystemCollection. A third part is appended after the name. Keys with no separator, and
     * keys with the replica-set prefix, are kept as they are. Every resulting key is then passed
     * through toKey.
     */
    private void migrateKeys() {
        Map<String, RGB> migratedColorMap = new HashMap<>();

        for (String key : colorMap.keySet()) {
            RGB rgb = colorMap.get(key);
            int separatorCount = StringUtils.countMatches(key, KEY_SEPARATOR);
            if (separatorCount == 0) {
                // no separator: keep the key unchanged
                Logger.debug("Keep database color for " + key);
                migratedColorMap.put(key, rgb);
                continue;
            }
            else if (separatorCount > 0) {
                String[] parts = key.split(KEY_SEPARATOR_REGEX);
                Logger.debug("Converting key: " + key);
                // split drops trailing empty strings, so a key like "host:$:" yields one part and
                // is stored unchanged below.
                if (parts.length >= 2) {
                    String prefix = parts[0];
                    String name = parts[1];
                    String group;
                    if (MongoServerConnection.isSystemCollection(prefix, name)) {
                        group = ColorPreferenceStore.SYSTEM_GROUP;
                    }
                    else if ("$'replica set colors".equals(prefix)) {
                        Logger.debug("Keeping replica set member key: " + key);
                        migratedColorMap.put(key, rgb);
                        continue;
                    }
                    else {
                        group = ColorPreferenceStore.COLLECTIONS_GROUP;
                    }
                    
                    key =  prefix + KEY_SEPARATOR + group + KEY_SEPARATOR + name;
                    // Only two-part keys can also produce a bucket entry. When extractBucketName
                    // finds a bucket name, the color is copied to "prefix:$:$Buckets:$:bucket" as
                    // well.
                    if (parts.length > 2) {
                        key += KEY_SEPARATOR + parts[2];
                    }
                    else {
                        if (MongoServerConnection.extractBucketName(name) != null) {
                            String bucketKey = prefix + KEY_SEPARATOR + "$Buckets" + KEY_SEPARATOR
                                    + MongoServerConnection.extractBucketName(name);
                            Logger.debug("Storing bucket color for " + bucketKey);
                            migratedColorMap.put(bucketKey, rgb);
                        }
                    }
                }
                
                Logger.debug("Storing old color under new key: " + key);
                migratedColorMap.put(key, rgb);
            }
        }

        // Passing each key through toKey gives migrated keys the same URL encoding that findRgb
        // and setRgb use.
        colorMap = new HashMap<>();
        migratedColorMap.forEach((k, v) -> colorMap.put(toKey(k), v));
    }

    /**
     * Should only be called from forUuid - otherwise there is no means to
     * persist the settings.
     */
    ColorPreferenceStore() {
    }

    public void touch()
    {
        lastUsed = Instant.now();
    }

    // The currently set default color - use getColor() to determine the
    // correct color for a collection
    public Color getDefaultColor()
    {
        return toSwtColor(defaultColor);
    }

    /**
     * Resolves through findRgb's fallback chain, so this can return the default color or null.
     */
    public Color getColor(String... keys)
    {
        return toSwtColor(findRgb(keys));
    }

    /** The colour of the connection itself (its default colour). */
    public Color get()
    {
        return getDefaultColor();
    }

    public void set(Color swtColor)
    {
        setColor(swtColor);
    }

    /**
     * For keys ("host","$Collections","db.coll"), this tries the encoded
     * "host:$:$Collections:$:db.coll", then "host:$:$Collections", then "host", and finally
     * defaultColor. Null or empty keys go straight to the default.
     */
    public RGB findRgb(String... keys) {
        if ((keys == null) || (keys.length == 0)) {
            return defaultColor;
        }

        RGB rgb = colorMap.get(toKey(keys));
        if (rgb != null) {
            return rgb;
        }
        if (keys.length == 1) {
            // no more fallback levels
            return defaultColor;
        }
        
        // fall back to the key without its last part
        return findRgb(Arrays.asList(keys).subList(0, keys.length - 1).toArray(new String[keys.length - 1]));
    }

    /**
     * Produces the "r,g,b" form that parseRgb reads. It returns "" when nothing resolves, and
     * parseRgb turns that back into null.
     */
    public String getRgbText(String... keys)
    {
        RGB rgb = findRgb(keys);

        if (rgb == null) {
            return "";
        }
        return rgb.red + "," + rgb.green + "," + rgb.blue;
    }

    public void setRgb(RGB rgb, String... keys)
    {
        // A null rgb with no keys clears the default color.
        if ((keys == null) || (keys.length == 0)) {
            // no keys mean the default
            defaultColor = rgb;
        }
        else {
            // replace or remove the setting for the given key
            String key = toKey(keys);
            if (rgb == null) {
                colorMap.remove(key);
            }
            else {
                colorMap.put(key, rgb);
            }
            // also remove any overrides on keys within this scope (bucket levels)
            key += URLEncoder.encode(KEY_SEPARATOR, StandardCharsets.UTF_8);
            // The lambda needs an effectively final copy, because key was reassigned above.
            String prefix = key;
            colorMap.keySet().removeIf(existing -> existing.startsWith(prefix));
        }
        touch();
        // The save result is ignored; a failed write is only logged.
        saveColorStore();
    }

    public void setColor(Color swtColor, String... keys)
    {
        // A null color takes the removal path in setRgb.
        if (swtColor != null) {
            setRgb(swtColor.getRGB(), keys);
        }
        else {
            setRgb((RGB)null, keys);
        }
    }

    public void setRgbText(String s, String... keys)
    {
        setRgb(parseRgb(s), keys);
    }

    private String toKey(String... keys)
    {
        // Parts are joined first and the whole string is encoded afterwards; that encoding is what
        // stored keys must match.
        return URLEncoder.encode(String.join(KEY_SEPARATOR, keys), StandardCharsets.UTF_8);
    }

    public void copyFrom(ColorPreferenceStore copyFrom)
    {
        // Merges rather than replaces. Keys present only in this store stay, and the default color
        // is overwritten even when the source's default is null. The nested lock in saveColorStore
        // re-enters the same monitor.
        synchronized (colorStore) {
            colorMap.putAll(copyFrom.colorMap);
            defaultColor = copyFrom.defaultColor;
            touch();
            saveColorStore();
        }
    }

    public void clear()
    {
        // Keeps defaultColor and does not touch lastUsed before saving.
        colorMap.clear();
        saveColorStore();
    }

    @Override
    public String toString()
    {
        return "ColorPreferenceStore - default: " + defaultColor + "\n" + colorMap;
    }
}
