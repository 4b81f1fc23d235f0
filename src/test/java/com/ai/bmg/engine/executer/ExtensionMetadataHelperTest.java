/*
 * Tests ExtensionMetadataHelper against the metadata database. Each test inserts point and
 * implementation rows through ExtensionLookupExample, sets the business identity in BmgContext,
 * and checks which class, method or metadata the helper returns. Since BmgContext is per-thread
 * and the tests share a thread, a test that changes a context value may reset it for the tests
 * after it.
 */
package com.ai.bmg.engine.executer;

import static com.ai.bmg.example.ExtensionLookupExample.insertImplement;
import static com.ai.bmg.example.ExtensionLookupExample.insertPoint;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ai.bmg.common.BmgContext;
import com.ai.bmg.common.extension.bean.ExtensionInterface;
import com.ai.bmg.engine.bean.ExtensionImplementBean;
import com.ai.bmg.engine.bean.ExtensionPointBean;
import com.ai.bmg.engine.util.ExtensionMethodUtil;
import com.ai.bmg.example.ExtensionLookupExample;
import com.ai.bmg.sample.BulkOrderCheck;
import com.ai.bmg.sample.DefaultOrderCheck;
import com.ai.bmg.sample.OrderCheck;
import com.ai.bmg.sample.PlainOrderCheck;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

// Each test uses its own codes, since the helper's cache is static
class ExtensionMetadataHelperTest {

    /**
     * Prefix for the sample classes' full names, which the metadata rows must store.
     */
    static final String SAMPLE = "com.ai.bmg.sample.";
    /**
     * These two pairs match check(String, int) and the sample before and after methods.
     */
    static final String PARAMS = "String orderId,int qty";

    static void identity(String tenantCode, String abilityCode) {
        BmgContext.setTenantCode(tenantCode);
        BmgContext.setBizAbilityCode(abilityCode);
    }

    static void assertFound(Class implClass, String methodName, ExtensionInterface found) {
        assertEquals(implClass, found.getImplClass());
        assertEquals(methodName, found.getMethodName());
    }

    @Test
    void resolvesImplementationMethodByType() throws Exception {
        // Argument order follows insertPoint: code, class, type, method, parameter string, default
        // class, default value.
        insertPoint("resolve", SAMPLE + "OrderCheck", 1, "check", PARAMS, null, null);
        insertImplement("R1_A1", "resolve", SAMPLE + "PlainOrderCheck", "beforeCheck", "afterCheck", "check", " ",
                null);
        // The codes "R1" and "A1" form the identity code "R1_A1" that the implementation row is
        // keyed by.
        identity("R1", "A1");
        assertFound(PlainOrderCheck.class, "beforeCheck", ExtensionMetadataHelper.getBeforeAOPInfo("resolve"));
        assertFound(PlainOrderCheck.class, "afterCheck", ExtensionMetadataHelper.getAfterAOPInfo("resolve"));
        assertFound(PlainOrderCheck.class, "check", ExtensionMetadataHelper.getReplaceAOPInfo("resolve"));
        assertNull(ExtensionMetadataHelper.getExceptionAOPInfo("resolve"));
        // An unknown role name finds nothing.
        assertNull(ExtensionMetadataHelper.getAOPInfo("resolve", "around"));

        // No implementation row exists for "R2_A1", so the lookup is null.
        identity("R2", "A1");
        assertNull(ExtensionMetadataHelper.getBeforeAOPInfo("resolve"));
        // With no tenant code and no ids yet set, no identity can be formed.
        identity(null, "A1");
        assertNull(ExtensionMetadataHelper.getBeforeAOPInfo("resolve"));

        // Without codes, the identity comes from the tenant and ability ids
        ExtensionLookupExample.update("INSERT INTO BMG_TENANT_ABILITY VALUES (?, ?, ?)", "1001", "2002", "R1_A1");
        BmgContext.setTenantId("1001");
        BmgContext.setBizAbilityId("2002");
        assertFound(PlainOrderCheck.class, "beforeCheck", ExtensionMetadataHelper.getBeforeAOPInfo("resolve"));
        // Tenant 1002 has no BMG_TENANT_ABILITY row for ability 2002, so no identity is found.
        BmgContext.setTenantId("1002");
        assertNull(ExtensionMetadataHelper.getBeforeAOPInfo("resolve"));
    }

    @Test
    void decisionTableChoosesClassFromParameterAndContext() throws Exception {
        insertPoint("decide", SAMPLE + "OrderCheck", 1, "check", PARAMS, null, null);
        // The row names PlainOrderCheck, but the decision table's choice is what the assertions
        // check.
        insertImplement("D1_A1", "decide", SAMPLE + "PlainOrderCheck", "beforeCheck", null, null, null,
                ExtensionLookupExample.resource("order-check.dmn"));
        identity("D1", "A1");
        BmgContext.setChannelId("web");
        // On the web channel, qty 100 gives BulkOrderCheck and qty 99 gives PlainOrderCheck, so
        // 100 is the lowest bulk quantity.
        assertFound(BulkOrderCheck.class, "beforeCheck", ExtensionMetadataHelper.getBeforeAOPInfo("decide", "O1", 100));
        assertFound(PlainOrderCheck.class, "beforeCheck", ExtensionMetadataHelper.getBeforeAOPInfo("decide", "O1", 99));
        // For qty 0 the table chooses no class, and the lookup returns null.
        assertNull(ExtensionMetadataHelper.getBeforeAOPInfo("decide", "O1", 0));
        BmgContext.setChannelId("app");
        assertFound(PlainOrderCheck.class, "beforeCheck", ExtensionMetadataHelper.getBeforeAOPInfo("decide", "O1", 100));

        Map<String, Object> variables = new HashMap<String, Object>();
        // The empty middle pair is skipped along with its argument "unused", so the map holds
        // orderId to "O1" and qty to 3.
        ExtensionMetadataHelper.variablesFromBizParas(variables, "String orderId,,int qty", "O1", "unused", 3);
        assertEquals(Map.of("orderId", "O1", "qty", 3), variables);

        variables.clear();
        BmgContext.setTenantId("");
        BmgContext.setBizAbilityId("2002");
        ExtensionMetadataHelper.variablesFromBmgContext(variables);
        // The codes D1 and A1 are still set on this thread but are absent, and so are the unset
        // interaction ids. Only non-empty ids and the channel appear.
        assertEquals(Map.of("bizAbilityId", "2002", "channelId", "app"), variables);
        // This resets the ability id so that later tests on this thread do not pick an identity
        // from it.
        BmgContext.setBizAbilityId(null);
    }

    @Test
    void loadsExtensionPointMetadataByType() throws Exception {
        insertPoint("pointClass", SAMPLE + "OrderCheck", 1, "check", "java.lang.String orderId", SAMPLE
                + "DefaultOrderCheck", null);
        // For type 2 the default value column carries the enum code.
        insertPoint("pointEnum", null, 2, null, null, null, "GOLD");
        insertPoint("pointDocument", null, 3, null, null, null, "<doc/>");
        insertPoint("pointMissingClass", SAMPLE + "NoSuchCheck", 1, "check", PARAMS, null, null);

        ExtensionPointBean point = ExtensionMetadataHelper.getDomainExtensionPoint("pointClass");
        assertEquals(OrderCheck.class, point.getExtensionClass());
        assertEquals(OrderCheck.class.getMethod("check", String.class), point.getExtensionMethod());
        assertEquals(DefaultOrderCheck.class, point.getDefaultImplClass());
        assertEquals("GOLD", ExtensionMetadataHelper.getDomainExtensionPoint("pointEnum").getExtensionEnumCode());
        assertEquals("<doc/>",
                ExtensionMetadataHelper.getDomainExtensionPoint("pointDocument").getExtensionDocumentContent());
        // A null code gives null rather than an exception.
        assertNull(ExtensionMetadataHelper.getDomainExtensionPoint(null));
        assertNull(ExtensionMetadataHelper.getDomainExtensionPoint("pointUnknown"));
        assertThrows(ClassNotFoundException.class,
                () -> ExtensionMetadataHelper.getDomainExtensionPoint("pointMissingClass"));
    }

    @Test
    void findsMethodByParameterTypes() throws Exception {
        assertEquals(OrderCheck.class.getMethod("check", String.class, int.class),
                ExtensionMethodUtil.getClassMethod(OrderCheck.class, "check", PARAMS));
        // No check overload takes a long, so the lookup throws NoSuchMethodException.
        assertThrows(NoSuchMethodException.class,
                () -> ExtensionMethodUtil.getClassMethod(OrderCheck.class, "check", "long orderId"));
    }

    @Test
    void attachesPointMetadataToImplementation() throws Exception {
        insertPoint("attachClass", SAMPLE + "OrderCheck", 1, "check", PARAMS, null, null);
        insertPoint("attachEnum", null, 2, null, null, null, "GOLD");
        insertImplement("I1_A1", "attachClass", SAMPLE + "PlainOrderCheck", "beforeCheck", null, null, null, null);
        insertImplement("I1_A1", "attachEnum", SAMPLE + "PlainOrderCheck", "beforeCheck", null, null, null, null);
        insertImplement("I1_A1", "attachNoPoint", SAMPLE + "PlainOrderCheck", "beforeCheck", null, null, null, null);

        ExtensionImplementBean implement = ExtensionMetadataHelper.inquiryBizIdentifyCodeExtensionPoint("I1_A1",
                "attachClass");
        assertEquals(PlainOrderCheck.class, implement.getExtensionImplClass());
        assertEquals(OrderCheck.class, implement.getExtensionPointBean().getExtensionClass());
        ExtensionPointBean point = ExtensionMetadataHelper.inquiryBizIdentifyCodeExtensionPoint("I1_A1", "attachEnum")
                .getExtensionPointBean();
        assertEquals("GOLD", point.getDefaultValue());
        assertEquals("GOLD", point.getExtensionEnumCode());
        assertNull(ExtensionMetadataHelper.inquiryBizIdentifyCodeExtensionPoint("I1_A1", "attachNoPoint"));
    }

    @Test
    void cacheHidesChangedRowUntilItExpires() throws Exception {
        insertPoint("cached", SAMPLE + "OrderCheck", 1, "check", PARAMS, SAMPLE + "DefaultOrderCheck", null);
        assertEquals(DefaultOrderCheck.class, ExtensionMetadataHelper.getDomainExtensionPoint("cached").getDefaultImplClass());
        ExtensionLookupExample.update("UPDATE BMG_EXTENSION_POINT SET DEFAULT_IMPL_CLASS = ? WHERE EXTENSION_CODE = ?",
                SAMPLE + "PlainOrderCheck", "cached");
        assertEquals(DefaultOrderCheck.class, ExtensionMetadataHelper.getDomainExtensionPoint("cached").getDefaultImplClass());

        long validDuration = ExtensionMetadataHelper.VALID_DURATION;
        // VALID_DURATION is static and shared, so it is restored in the finally block to keep
        // other tests using the cache.
        ExtensionMetadataHelper.VALID_DURATION = 0;
        try {
            assertEquals(PlainOrderCheck.class,
                    ExtensionMetadataHelper.getDomainExtensionPoint("cached").getDefaultImplClass());
        } finally {
            ExtensionMetadataHelper.VALID_DURATION = validDuration;
        }
    }
}
