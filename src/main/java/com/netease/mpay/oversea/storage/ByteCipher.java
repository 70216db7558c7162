/*
 * Serializes a tree of nulls, strings, byte arrays, lists and maps into a tagged binary form and
 * back. encode writes a version byte, then each value as a one-byte type tag followed by a length
 * or count and its content, recursing into list items and map entries. decode checks the version
 * and rebuilds the tree with ArrayList and HashMap. Both directions return null on failure instead
 * of throwing. decodeTyped then narrows the untyped result to the types the caller expects.
 */
package com.netease.mpay.oversea.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the small structures the stores keep (strings, byte arrays, lists and maps of them)
 * into bytes and back. Only these types are written or read.
 */
public class ByteCipher {

    /**
     * Every encoded record starts with this byte, and decode rejects any other value. Changing it
     * makes all earlier records unreadable.
     */
    private static final int VERSION = 1;
    /**
     * The top value is depth 0, so decode accepts containers down to depth 8 and throws beyond
     * that. Only decode applies this limit.
     */
    private static final int MAX_DEPTH = 8;

    private static final byte TYPE_NULL = 0;
    private static final byte TYPE_STRING = 1;
    private static final byte TYPE_BYTES = 2;
    private static final byte TYPE_LIST = 3;
    private static final byte TYPE_MAP = 4;

    /**
     * Any failure, such as an unsupported type, returns null for the whole call. For example,
     * encode("ab") gives the bytes 01, 01, 00 00 00 02, 61, 62: the version, the string tag, a
     * big-endian length and the UTF-8 bytes.
     */
    public static byte[] encode(Object value) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeByte(VERSION);
            write(out, value);
            out.flush();
            return buffer.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public static Object decode(byte[] data) {
        // Empty input also gives null, so callers can't tell an empty record from a missing one.
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            if (in.readByte() != VERSION) {
                return null;
            }
            // The total input length bounds every size field read below, so a corrupt count can't
            // make it allocate more than the record's own length.
            return read(in, data.length, 0);
        } catch (IOException e) {
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Checks that every key and value has the given type; throws ClassCastException otherwise. */
    public static <K, V> HashMap<K, V> decodeTyped(HashMap<?, ?> map, Class<K> keyType, Class<V> valueType) {
        if (map == null) {
            return null;
        }
        HashMap<K, V> result = new HashMap<K, V>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            result.put(keyType.cast(entry.getKey()), valueType.cast(entry.getValue()));
        }
        return result;
    }

    /** Checks that every item has the given type; throws ClassCastException otherwise. */
    public static <T> ArrayList<T> decodeTyped(ArrayList<?> list, Class<T> type) {
        if (list == null) {
            return null;
        }
        ArrayList<T> result = new ArrayList<T>();
        for (Object item : list) {
            result.add(type.cast(item));
        }
        return result;
    }

    private static void write(DataOutputStream out, Object value) throws IOException {
        if (value == null) {
            out.writeByte(TYPE_NULL);
        } else if (value instanceof String) {
            // The length written is a byte count, not a char count: "é" is written with a length
            // of 2.
            byte[] bytes = ((String) value).getBytes("UTF-8");
            out.writeByte(TYPE_STRING);
            out.writeInt(bytes.length);
            out.write(bytes);
        } else if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            out.writeByte(TYPE_BYTES);
            out.writeInt(bytes.length);
            out.write(bytes);
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            out.writeByte(TYPE_LIST);
            out.writeInt(list.size());
            for (Object item : list) {
                write(out, item);
            }
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            out.writeByte(TYPE_MAP);
            out.writeInt(map.size());
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                write(out, entry.getKey());
                write(out, entry.getValue());
            }
        } else {
            // Any other type, such as an Integer, aborts the whole encode, and the caller gets
            // null rather than partial bytes.
            throw new IOException("unsupported type: " + value.getClass().getName());
        }
    }

    /**
     * limit is the length of the whole input, not of what remains, so the size check only rejects
     * counts larger than the record. When fewer bytes remain, readFully or readByte then fails
     * with EOFException.
     */
    private static Object read(DataInputStream in, int limit, int depth) throws IOException {
        if (depth > MAX_DEPTH) {
            throw new IOException("nested too deep");
        }
        byte type = in.readByte();
        switch (type) {
            case TYPE_NULL:
                return null;
            case TYPE_STRING:
                return new String(readBytes(in, limit), "UTF-8");
            case TYPE_BYTES:
                return readBytes(in, limit);
            case TYPE_LIST: {
                int size = readSize(in, limit);
                // Capacity comes from the checked count. A count of 5 in a 20-byte record passes
                // the check but ends in EOFException if the items run out.
                ArrayList<Object> list = new ArrayList<Object>(size);
                for (int i = 0; i < size; i++) {
                    list.add(read(in, limit, depth + 1));
                }
                return list;
            }
            case TYPE_MAP: {
                int size = readSize(in, limit);
                HashMap<Object, Object> map = new HashMap<Object, Object>();
                for (int i = 0; i < size; i++) {
                    // Keys are read before their values, matching the order write uses. A repeated
                    // key keeps the later value.
                    Object key = read(in, limit, depth + 1);
                    map.put(key, read(in, limit, depth + 1));
                }
                return map;
            }
            default:
                throw new IOException("unknown type " + type);
        }
    }

    private static int readSize(DataInputStream in, int limit) throws IOException {
        int size = in.readInt();
        // A corrupt int such as FF FF FF FF reads as -1 and is rejected here, before any array is
        // allocated.
        if (size < 0 || size > limit) {
            throw new IOException("bad size " + size);
        }
        return size;
    }

    private static byte[] readBytes(DataInputStream in, int limit) throws IOException {
        byte[] bytes = new byte[readSize(in, limit)];
        in.readFully(bytes);
        return bytes;
    }
}
