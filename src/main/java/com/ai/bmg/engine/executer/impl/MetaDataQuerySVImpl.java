/*
 * Reads extension metadata rows over JDBC and maps each one onto a bean. The database settings
 * come from application.properties, loaded once in the constructor. Each query opens a fresh
 * connection, binds its string parameters, and reads only the first row as text. A query that
 * finds no row returns null instead of a bean. The beans carry names and raw text only, so
 * resolving classes, methods and decisions is left to the caller.
 */
package com.ai.bmg.engine.executer.impl;

import com.ai.bmg.engine.bean.ExtensionImplementBean;
import com.ai.bmg.engine.bean.ExtensionPointBean;
import com.ai.bmg.engine.bean.TenantAbilityBean;
import com.ai.bmg.engine.executer.interfaces.IMetaDataQuerySV;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads extension metadata over JDBC from the tables of schema.sql, in the database that
 * application.properties names.
 */
public class MetaDataQuerySVImpl implements IMetaDataQuerySV {

    private static final Logger log = LoggerFactory.getLogger(MetaDataQuerySVImpl.class);

    private final Properties settings = new Properties();

    /**
     * Reads the settings once; if the resource is missing, load fails and the service cannot be
     * built.
     */
    public MetaDataQuerySVImpl() throws IOException {
        try (InputStream is = MetaDataQuerySVImpl.class.getClassLoader().getResourceAsStream("application.properties")) {
            settings.load(is);
        }
    }

    /**
     * Finds the point by its code, or returns null when it is unknown.
     */
    public ExtensionPointBean getExtensionPoint(String extensionCode) throws SQLException {
        String[] row = queryRow("SELECT EXTENSION_CLASS_NAME, EXTENSION_TYPE, METHOD_NAME, PARAM_STRING,"
                + " DEFAULT_IMPL_CLASS, DEFAULT_VALUE FROM BMG_EXTENSION_POINT WHERE EXTENSION_CODE = ?", extensionCode);
        if (null == row)
            return null;
        ExtensionPointBean bean = new ExtensionPointBean();
        bean.setExtensionClassName(row[0]);
        // The type column comes back as text through queryRow, so it is parsed here. A null type
        // fails the parse with a NumberFormatException.
        bean.setExtensionType(Integer.parseInt(row[1]));
        bean.setMethodName(row[2]);
        bean.setParamString(row[3]);
        bean.setDefaultImplClassName(row[4]);
        bean.setDefaultValue(row[5]);
        return bean;
    }

    /**
     * The implementation is keyed by both the identity code and the extension code, for example
     * ("R1_A1", "resolve").
     */
    public ExtensionImplementBean getExtensionImplement(String bizIdentifyCode, String extensionCode)
            throws SQLException {
        String[] row = queryRow("SELECT EXTENSION_IMPL_CLASS_NAME, BEFORE_METHOD_NAME, AFTER_METHOD_NAME,"
                + " REPLACE_METHOD_NAME, EXCEPTION_METHOD_NAME, DECISION_CONTENT FROM BMG_EXTENSION_IMPLEMENT"
                + " WHERE BIZ_IDENTIFY_CODE = ? AND EXTENSION_CODE = ?", bizIdentifyCode, extensionCode);
        if (null == row)
            return null;
        ExtensionImplementBean bean = new ExtensionImplementBean();
        bean.setExtensionImplClassName(row[0]);
        bean.setBeforeMethodName(row[1]);
        bean.setAfterMethodName(row[2]);
        bean.setReplaceMethodName(row[3]);
        bean.setExceptionMethodName(row[4]);
        bean.setDecisionContent(row[5]);
        return bean;
    }

    /**
     * Maps a tenant id and ability id to the identity code that getExtensionImplement expects, for
     * example ("1001", "2002") to "R1_A1".
     */
    public TenantAbilityBean getTenantAbility(String tenantId, String bizAbilityId) throws SQLException {
        String[] row = queryRow("SELECT BIZ_IDENTIFY_CODE FROM BMG_TENANT_ABILITY WHERE TENANT_ID = ? AND BIZ_ABILITY_ID = ?",
                tenantId, bizAbilityId);
        if (null == row)
            return null;
        TenantAbilityBean bean = new TenantAbilityBean();
        bean.setBizIdentifyCode(row[0]);
        return bean;
    }

    // A new connection to the metadata database that application.properties names
    public Connection getConnection() throws SQLException {
        // Each call opens a new connection, and the caller must close it.
        return DriverManager.getConnection(settings.getProperty("com.ai.bmg.metadata.jdbc.url"),
                settings.getProperty("com.ai.bmg.metadata.jdbc.user"),
                settings.getProperty("com.ai.bmg.metadata.jdbc.password"));
    }

    // The first row's columns as text, or null when the query finds no row
    private String[] queryRow(String sql, String... params) throws SQLException {
        // The guard avoids building the message string when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("元数据查询：" + sql);
        }
        // try-with-resources closes the statement and the connection even when the query throws.
        try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            // JDBC parameters are numbered from 1, so params[0] binds to the first "?".
            for (int i = 0; i < params.length; i++)
                statement.setString(i + 1, params[i]);
            try (ResultSet resultSet = statement.executeQuery()) {
                // Only the first row is read, and any further rows are ignored.
                if (!resultSet.next())
                    return null;
                // Every column is read with getString, so numeric columns arrive as text and the
                // caller converts them.
                String[] row = new String[resultSet.getMetaData().getColumnCount()];
                for (int i = 0; i < row.length; i++)
                    row[i] = resultSet.getString(i + 1);
                return row;
            }
        }
    }
}
