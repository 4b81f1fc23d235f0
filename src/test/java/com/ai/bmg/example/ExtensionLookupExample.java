/*
 * Plays a caller's part against the extension metadata: it writes rows through the metadata
 * service's own connection settings, sets the identity in BmgContext, and reads back the serving
 * class and method for each tenant. It then creates that class and calls the method by reflection.
 * Its insert and resource helpers are also used by ExtensionMetadataHelperTest to set up rows.
 */
package com.ai.bmg.example;

import com.ai.appframe2.service.ServiceFactory;
import com.ai.bmg.common.BmgContext;
import com.ai.bmg.common.extension.bean.ExtensionInterface;
import com.ai.bmg.engine.bean.ExtensionPointBean;
import com.ai.bmg.engine.executer.ExtensionMetadataHelper;
import com.ai.bmg.engine.executer.impl.MetaDataQuerySVImpl;
import com.ai.bmg.engine.executer.interfaces.IMetaDataQuerySV;
import com.ai.bmg.engine.util.ExtensionMethodUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.commons.io.IOUtils;

/**
 * Does a caller's part: puts an extension point and two tenants' implementations into the metadata
 * database, then asks ExtensionMetadataHelper which class and method serve each tenant.
 */
public class ExtensionLookupExample {

    static final String PARAMS = "String orderId,int qty";

    public static void main(String[] args) throws Exception {
        insertPoint("orderCheck", "com.ai.bmg.sample.OrderCheck", 1, "check", PARAMS,
                "com.ai.bmg.sample.DefaultOrderCheck", null);
        // Tenant T01 has a fixed class with before and after methods.
        insertImplement("T01_A01", "orderCheck", "com.ai.bmg.sample.PlainOrderCheck", "beforeCheck",
                "afterCheck", null, null, null);
        // Tenant T02 has no fixed class, so its decision table must choose one.
        insertImplement("T02_A01", "orderCheck", null, "beforeCheck", "afterCheck", null, null,
                resource("order-check.dmn"));

        // The ability code stays fixed while the loop changes the tenant code, forming "T01_A01"
        // and then "T02_A01".
        BmgContext.setBizAbilityCode("A01");
        // The channel is one of the decision table's inputs.
        BmgContext.setChannelId("web");
        for (String tenantCode : new String[] { "T01", "T02" }) {
            BmgContext.setTenantCode(tenantCode);
            ExtensionInterface before = ExtensionMetadataHelper.getBeforeAOPInfo("orderCheck", "O-1", 150);
            ExtensionInterface after = ExtensionMetadataHelper.getAfterAOPInfo("orderCheck", "O-1", 150);
            for (ExtensionInterface found : new ExtensionInterface[] { before, after }) {
                // The chosen class must have a public no-argument constructor.
                Object implementation = found.getImplClass().getDeclaredConstructor().newInstance();
                // The int 150 is boxed to Integer, and Method.invoke unboxes it for the int
                // parameter.
                Object result = ExtensionMethodUtil.getClassMethod(found.getImplClass(), found.getMethodName(), PARAMS)
                        .invoke(implementation, "O-1", 150);
                System.out.println(tenantCode + ": " + found.getImplClass().getName() + "." + found.getMethodName()
                        + " -> " + result);
            }
        }

        ExtensionPointBean point = ExtensionMetadataHelper.getDomainExtensionPoint("orderCheck");
        // The method is resolved from the point's parameter string, so this prints check(String,
        // int).
        System.out.println("orderCheck method: " + point.getExtensionMethod());
        System.out.println("orderCheck default implementation: " + point.getDefaultImplClass().getName());
    }

    /**
     * Reads a classpath resource as UTF-8 text, for example a DMN file to store as decision
     * content.
     */
    public static String resource(String name) throws Exception {
        try (InputStream is = ExtensionLookupExample.class.getClassLoader().getResourceAsStream(name)) {
            return IOUtils.toString(is, StandardCharsets.UTF_8);
        }
    }

    // code, class name, type, method name, parameter string, default class, default value
    public static void insertPoint(Object... values) throws Exception {
        // The seven values bind in order to the seven placeholders, so callers must pass exactly
        // seven, with null for unused columns.
        update("INSERT INTO BMG_EXTENSION_POINT (EXTENSION_CODE, EXTENSION_CLASS_NAME, EXTENSION_TYPE, METHOD_NAME,"
                + " PARAM_STRING, DEFAULT_IMPL_CLASS, DEFAULT_VALUE) VALUES (?, ?, ?, ?, ?, ?, ?)", values);
    }

    // identity code, extension code, class name, before, after, replace and exception methods, decision
    public static void insertImplement(Object... values) throws Exception {
        // Eight values are required here, with null for an absent method or decision.
        update("INSERT INTO BMG_EXTENSION_IMPLEMENT (BIZ_IDENTIFY_CODE, EXTENSION_CODE, EXTENSION_IMPL_CLASS_NAME,"
                + " BEFORE_METHOD_NAME, AFTER_METHOD_NAME, REPLACE_METHOD_NAME, EXCEPTION_METHOD_NAME,"
                + " DECISION_CONTENT) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", values);
    }

    // Runs one statement against the metadata database that the metadata service reads
    public static void update(String sql, Object... params) throws Exception {
        // The cast requires services.properties to map the interface name to MetaDataQuerySVImpl,
        // because getConnection is not part of the interface.
        MetaDataQuerySVImpl service = (MetaDataQuerySVImpl) ServiceFactory.getService(IMetaDataQuerySV.class.getName());
        try (Connection connection = service.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                statement.setObject(i + 1, params[i]);
            // With JDBC's default auto-commit, each statement is committed as soon as it runs.
            statement.executeUpdate();
        }
    }
}
