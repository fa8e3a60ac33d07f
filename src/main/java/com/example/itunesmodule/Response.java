package com.example.itunesmodule;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * One DMAP node: each tag's value, a nested Response for the container tags, a BigInteger for
 * 8-byte numbers, a Long for shorter ones and a String otherwise. getString and the number
 * getters read a tag's bytes as that type whatever it was stored as. A tag that repeats keeps its
 * first value here and all of them in findArray.
 */
public class Response extends HashMap<String, Object> {
    /**
     * Only these tags are parsed as nested nodes and collected for findArray; any other tag, even
     * one holding nested tags, is read as a number or text.
     */
    static final Set<String> CONTAINERS = new HashSet<String>(Arrays.asList("mlog", "avdb", "aply", "apso", "agal",
            "agar", "abro", "mlcl", "mlit", "cmst", "casp", "mdcl", "cmgt", "cmpa", "msrv", "mupd"));

    private final HashMap<String, byte[]> raw = new HashMap<String, byte[]>();
    private final HashMap<String, ArrayList<Response>> arrays = new HashMap<String, ArrayList<Response>>();

    public static Response parse(byte[] data) {
        return parse(data, 0, data.length);
    }

    /**
     * Each entry is an 8-byte header (a 4-character tag and a big-endian 32-bit length) followed
     * by the value. A length that runs past end is cut at end, and fewer than 8 bytes left ends
     * the node.
     */
    static Response parse(byte[] data, int offset, int end) {
        Response node = new Response();
        while (offset + 8 <= end) {
            String tag = new String(data, offset, 4, StandardCharsets.US_ASCII);
            // For example, length bytes 00 00 01 02 give 258.
            int length = ((data[offset + 4] & 0xFF) << 24) | ((data[offset + 5] & 0xFF) << 16)
                    | ((data[offset + 6] & 0xFF) << 8) | (data[offset + 7] & 0xFF);
            int start = offset + 8;
            offset = Math.min(start + length, end);
            byte[] value = Arrays.copyOfRange(data, start, offset);
            Object decoded;
            if (CONTAINERS.contains(tag)) {
                Response child = parse(data, start, offset);
                if (!node.arrays.containsKey(tag)) {
                    node.arrays.put(tag, new ArrayList<Response>());
                }
                node.arrays.get(tag).add(child);
                decoded = child;
            } else if (value.length == 8) {
                // Read unsigned, so an 8-byte id with its top bit set stays positive here, while
                // getNumberLong and getNumberString give it as negative.
                decoded = new BigInteger(1, value);
            } else if (value.length == 1 || value.length == 2 || value.length == 4) {
                // Read unsigned as well: a 2-byte FF FF is 65535.
                decoded = new BigInteger(1, value).longValue();
            } else {
                // Any other length, 0 and 3 included, becomes text; a 0-length value is the empty
                // string.
                decoded = new String(value, StandardCharsets.UTF_8);
            }
            if (!node.containsKey(tag)) {
                node.put(tag, decoded);
                node.raw.put(tag, value);
            }
        }
        return node;
    }

    /** The tag's bytes as UTF-8 text, or null without the tag. */
    public String getString(String key) {
        byte[] value = raw.get(key);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    /**
     * The tag's number in decimal as a long holds it, so Long.valueOf reads it back (a 64-bit id
     * with its top bit set is negative), or null without the tag.
     */
    public String getNumberString(String key) {
        byte[] value = raw.get(key);
        // For example, eight FF bytes give "-1".
        return value == null ? null : String.valueOf(new BigInteger(1, value).longValue());
    }

    public long getNumberLong(String key) {
        // Without the tag this throws, so optional tags need containsKey first. A value longer
        // than 8 bytes keeps only its low 64 bits.
        return new BigInteger(1, raw.get(key)).longValue();
    }

    public Response getNested(String key) {
        // Null without the tag; a ClassCastException if the tag is not in CONTAINERS.
        return (Response) get(key);
    }

    /** Every value of a repeated container tag, in order; none without the tag. */
    public Response[] findArray(String key) {
        ArrayList<Response> all = arrays.get(key);
        return all == null ? new Response[0] : all.toArray(new Response[0]);
    }
}
