/*
 * Formats a role-info map as "key:value" lines. Fields named in KEYS come first, in that fixed
 * order, and all other keys follow in sorted order.
 */
package com.netease.mpay.oversea;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RoleInfoKeys {

    private static final String[] KEYS = {
            "role_id", "nickname", "grade", "host_id", "host_name", "type_id", "type_name",
            "menpai_id", "menpai_name", "capability", "vip", "gang_id", "gang_name", "region_id", "region_name"
    };

    /**
     * 角色信息的可读文本, 每行一项: 已知字段按固定顺序, 其余按字母顺序
     */
    public static String getRoleInfo(HashMap<String, String> roleInfo) {
        StringBuilder builder = new StringBuilder();
        if (roleInfo == null) {
            // A null map gives an empty string.
            return builder.toString();
        }
        ArrayList<String> others = new ArrayList<>();
        for (Map.Entry<String, String> entry : roleInfo.entrySet()) {
            boolean known = false;
            for (String key : KEYS) {
                if (key.equals(entry.getKey())) {
                    known = true;
                    break;
                }
            }
            if (!known) {
                // Only unknown keys are collected here; known ones are written by the KEYS loop
                // below, so no key appears twice.
                others.add(entry.getKey());
            }
        }
        Collections.sort(others);
        for (String key : KEYS) {
            // containsKey is used rather than a null check, so a key present with a null value
            // still prints, with an empty value.
            if (roleInfo.containsKey(key)) {
                append(builder, key, roleInfo.get(key));
            }
        }
        for (String key : others) {
            append(builder, key, roleInfo.get(key));
        }
        // Example: {"grade":"10","role_id":"7","zone":"a"} gives "role_id:7\ngrade:10\nzone:a\n",
        // with every line, the last included, ending in a newline.
        return builder.toString();
    }

    private static void append(StringBuilder builder, String key, String value) {
        builder.append(key);
        builder.append(":");
        builder.append(value == null ? "" : value);
        builder.append("\n");
    }
}
