package space.dark.vpn;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Settings and secrets of the app, kept in its files folder as settings.json and secrets.json.
 * Each file is written whole through a temporary file and a rename, and read back on start.
 * A Java class, so that both `store.secrets = x` and `store.setSecrets(x)` compile in Kotlin.
 */
public final class Store {
    private final File settingsFile;
    private final File secretsFile;
    private final JSONObject data;
    private final JSONObject secrets;

    public Store(Context ctx) {
        File dir = ctx.getFilesDir();
        dir.mkdirs();
        settingsFile = new File(dir, "settings.json");
        secretsFile = new File(dir, "secrets.json");
        data = read(settingsFile);
        secrets = read(secretsFile);
    }

    /** The live settings object. */
    public JSONObject getData() { return data; }

    /** A copy of one settings object, empty when missing. */
    public synchronized JSONObject obj(String key) {
        JSONObject o = data.optJSONObject(key);
        return o == null ? new JSONObject() : copy(o);
    }

    public synchronized void replace(String key, JSONObject obj) {
        put(data, key, obj);
        write(settingsFile, data);
    }

    /** Merges objects into objects and replaces other values. */
    public synchronized void set(JSONObject patch) {
        merge(data, patch);
        write(settingsFile, data);
    }

    /** A dotted path into the settings, false when missing. */
    public synchronized boolean bool(String path) {
        String[] parts = path.split("\\.");
        JSONObject o = data;
        for (int i = 0; i < parts.length - 1 && o != null; i++) o = o.optJSONObject(parts[i]);
        return o != null && o.optBoolean(parts[parts.length - 1], false);
    }

    public synchronized String secret(String key) { return secrets.optString(key, ""); }

    /** A copy of all secrets. */
    public synchronized JSONObject getSecrets() { return copy(secrets); }

    /** Writes the given keys, keeping the others. */
    public synchronized void setSecrets(JSONObject patch) {
        for (Iterator<String> it = patch.keys(); it.hasNext(); ) {
            String k = it.next();
            put(secrets, k, patch.opt(k));
        }
        write(secretsFile, secrets);
    }

    private static void merge(JSONObject into, JSONObject patch) {
        for (Iterator<String> it = patch.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = patch.opt(k);
            JSONObject old = into.optJSONObject(k);
            if (v instanceof JSONObject && old != null) merge(old, (JSONObject) v);
            else put(into, k, v instanceof JSONObject ? copy((JSONObject) v) : v);
        }
    }

    private static void put(JSONObject o, String k, Object v) {
        try { o.put(k, v); } catch (Exception e) { throw new IllegalArgumentException(e); }
    }

    private static JSONObject copy(JSONObject o) {
        try { return new JSONObject(o.toString()); } catch (Exception e) { return new JSONObject(); }
    }

    private static JSONObject read(File f) {
        try {
            return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static void write(File f, JSONObject o) {
        File tmp = new File(f.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(o.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (!tmp.renameTo(f)) throw new RuntimeException("rename " + f.getName());
    }
}
