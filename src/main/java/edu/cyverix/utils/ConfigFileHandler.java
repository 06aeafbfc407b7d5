package edu.cyverix.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * A text configuration file of "key=value" lines. Blank lines and lines starting with '#' or '!'
 * are comments; key and value are trimmed. Changes are written by save, which keeps the
 * comments and the order of the lines, replaces the lines of changed keys, drops those of removed
 * keys and appends new keys at the end.
 */
public class ConfigFileHandler
{
    public ConfigFileHandler()
    {
    }

    /**
     * Reads the file pathname (UTF-8), replacing anything read before.
     */
    public synchronized void load(String pathname) throws IOException
    {
        if (pathname == null)
            throw new NullPointerException("pathname");
        List<String> lines = new ArrayList<String>();
        Hashtable<String, String> values = new Hashtable<String, String>();
        // The value is everything after the first '=', trimmed: "a = b=c" gives key "a" and value
        // "b=c".
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(pathname),
                                                                    StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = r.readLine()) != null) {
                lines.add(line);
                String key = keyOf(line);
                // When a key appears on several lines, the last line's value wins.
                if (key != null)
                    values.put(key, line.substring(line.indexOf('=') + 1).trim());
            }
        }
        finally {
            r.close();
        }
        // Assigned only after the whole file was read, so a failed read leaves the previous
        // content.
        _lines = lines;
        _values = values;
    }

    /** The value of key, or null when the file has no such key. */
    public synchronized String getProperty(String key)
    {
        return _values.get(key);
    }

    /** The keys the file has now. */
    public synchronized java.util.Set<String> keySet()
    {
        return new java.util.HashSet<String>(_values.keySet());
    }

    /** Sets the value of key (written by the next save). */
    public synchronized void setProperty(String key, String value)
    {
        if (key == null)
            throw new NullPointerException("key");
        if (value == null)
            throw new NullPointerException("value");
        // Trimmed to match the trimmed keys that keyOf reads from lines.
        _values.put(key.trim(), value);
    }

    /** Removes key (written by the next save) and returns its value. */
    public synchronized String removeProperty(String key)
    {
        return _values.remove(key);
    }

    /** Writes the current values to the file pathname. */
    public synchronized void save(String pathname) throws IOException
    {
        List<String> out = new ArrayList<String>();
        // A copy, so that each key is written at most once: the first line of a key takes it, and
        // later lines of the same key are dropped.
        Hashtable<String, String> pending = new Hashtable<String, String>(_values);
        for (String line : _lines) {
            String key = keyOf(line);
            if (key == null) {
                out.add(line);
            }
            else if (pending.containsKey(key)) {
                String value = pending.remove(key);
                String oldValue = line.substring(line.indexOf('=') + 1).trim();
                // An unchanged value keeps its original line exactly, including its spacing.
                out.add(value.equals(oldValue) ? line : key + "=" + value);
            }
            // else: the key was removed, or already written by an earlier line of the same key
        }
        // New keys are appended in sorted order, so the output does not depend on hash order.
        for (String key : new java.util.TreeSet<String>(pending.keySet()))
            out.add(key + "=" + pending.get(key));

        // Written to a temporary file and then moved over the target, so a failed write leaves the
        // old file whole.
        File tmp = new File(pathname + ".tmp");
        Writer w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8);
        try {
            for (String line : out) {
                w.write(line);
                w.write(System.lineSeparator());
            }
        }
        finally {
            w.close();
        }
        java.nio.file.Files.move(tmp.toPath(), new File(pathname).toPath(),
                                 java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Updated only after the move succeeded; after a failure, _lines still describes the file
        // that was left in place.
        _lines = out;
    }

    /** The key of a "key=value" line, or null for a comment, blank or other line. */
    private static String keyOf(String line)
    {
        String t = line.trim();
        if (t.length() == 0 || t.charAt(0) == '#' || t.charAt(0) == '!')
            return null;
        int eq = t.indexOf('=');
        // No '=' or an empty key, as in "=x", means the line is not a setting.
        if (eq <= 0)
            return null;
        // Only the ends of the key are trimmed; spaces inside it are kept.
        return t.substring(0, eq).trim();
    }

    private List<String> _lines = new ArrayList<String>();
    private Hashtable<String, String> _values = new Hashtable<String, String>();
}
