/*
 * Keeps business context values in one string map per thread, behind typed getters and setters
 * over fixed keys. Callers set values before an extension lookup, and the lookup reads them on the
 * same thread. A value stays on the thread until it is set again, and setting null stores null.
 */
package com.ai.bmg.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-thread business context. The caller fills it before an extension lookup; the tenant and
 * ability codes make the business identity (without them, the ids are looked up for it), and the
 * ids feed the decision tables.
 */
public class BmgContext {

    /**
     * Each thread gets its own HashMap on first access, so threads never see each other's values
     * and no locking is needed.
     */
    private static final ThreadLocal<Map<String, String>> context = ThreadLocal
            .withInitial(HashMap<String, String>::new);

    /**
     * A key never set on this thread gives null.
     */
    private static String get(String key) {
        return context.get().get(key);
    }

    private static void set(String key, String value) {
        context.get().put(key, value);
    }

    /**
     * The ids are the fallback identity source when the codes are absent, and they also feed
     * decision tables.
     */
    public static String getTenantId() {
        return get("tenantId");
    }

    public static void setTenantId(String tenantId) {
        set("tenantId", tenantId);
    }

    public static String getTenantCode() {
        return get("tenantCode");
    }

    public static void setTenantCode(String tenantCode) {
        set("tenantCode", tenantCode);
    }

    public static String getBizAbilityId() {
        return get("bizAbilityId");
    }

    public static void setBizAbilityId(String bizAbilityId) {
        set("bizAbilityId", bizAbilityId);
    }

    public static String getBizAbilityCode() {
        return get("bizAbilityCode");
    }

    public static void setBizAbilityCode(String bizAbilityCode) {
        set("bizAbilityCode", bizAbilityCode);
    }

    public static String getChannelId() {
        return get("channelId");
    }

    public static void setChannelId(String channelId) {
        set("channelId", channelId);
    }

    public static String getBizInteractionId() {
        return get("bizInteractionId");
    }

    public static void setBizInteractionId(String bizInteractionId) {
        set("bizInteractionId", bizInteractionId);
    }

    public static String getBizInteractionItemId() {
        return get("bizInteractionItemId");
    }

    public static void setBizInteractionItemId(String bizInteractionItemId) {
        set("bizInteractionItemId", bizInteractionItemId);
    }
}
