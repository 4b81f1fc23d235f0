/*
 * Holds an extension point's metadata. The metadata service fills only the names, text and type
 * from one row, and the class, method and default class are resolved later from those names. The
 * enum code and document content are also set later, and the tests expect each to equal the row's
 * default value for its type.
 */
package com.ai.bmg.engine.bean;

import com.ai.bmg.common.extension.bean.CachedResultObject;

import java.lang.reflect.Method;

/**
 * An extension point's metadata. Type 1 is a class (extension class, method and default
 * implementation), type 2 an enum and type 3 a document.
 */
public class ExtensionPointBean extends CachedResultObject {

    private String extensionClassName;
    private int extensionType;
    /**
     * Loaded from extensionClassName; the tests expect a ClassNotFoundException to propagate when
     * the name matches no class.
     */
    private Class extensionClass;
    private String methodName;
    /**
     * Comma-separated "Type name" pairs, such as "String orderId,int qty". Only the types count,
     * and they are matched in order against public method parameter types.
     */
    private String paramString;
    /**
     * Chosen by name and parameter types. For example, "java.lang.String orderId" selects
     * check(String) rather than check(String, int), because the count and full type name must both
     * match.
     */
    private Method extensionMethod;
    private String defaultImplClassName;
    /**
     * Loaded from defaultImplClassName, and only meaningful for type 1 points.
     */
    private Class defaultImplClass;
    /**
     * For type 2 and 3 points the row carries the enum code or document here, because the table
     * has no separate columns for them.
     */
    private String defaultValue;
    /**
     * For a type 2 point the tests expect this to equal defaultValue, for example "GOLD".
     */
    private String extensionEnumCode;
    /**
     * For a type 3 point the tests expect this to equal defaultValue, for example "<doc/>".
     */
    private String extensionDocumentContent;

    public String getExtensionClassName() {
        return extensionClassName;
    }

    public void setExtensionClassName(String extensionClassName) {
        this.extensionClassName = extensionClassName;
    }

    public int getExtensionType() {
        return extensionType;
    }

    public void setExtensionType(int extensionType) {
        this.extensionType = extensionType;
    }

    public Class getExtensionClass() {
        return extensionClass;
    }

    public void setExtensionClass(Class extensionClass) {
        this.extensionClass = extensionClass;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getParamString() {
        return paramString;
    }

    public void setParamString(String paramString) {
        this.paramString = paramString;
    }

    public Method getExtensionMethod() {
        return extensionMethod;
    }

    public void setExtensionMethod(Method extensionMethod) {
        this.extensionMethod = extensionMethod;
    }

    public String getDefaultImplClassName() {
        return defaultImplClassName;
    }

    public void setDefaultImplClassName(String defaultImplClassName) {
        this.defaultImplClassName = defaultImplClassName;
    }

    public Class getDefaultImplClass() {
        return defaultImplClass;
    }

    public void setDefaultImplClass(Class defaultImplClass) {
        this.defaultImplClass = defaultImplClass;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getExtensionEnumCode() {
        return extensionEnumCode;
    }

    public void setExtensionEnumCode(String extensionEnumCode) {
        this.extensionEnumCode = extensionEnumCode;
    }

    public String getExtensionDocumentContent() {
        return extensionDocumentContent;
    }

    public void setExtensionDocumentContent(String extensionDocumentContent) {
        this.extensionDocumentContent = extensionDocumentContent;
    }
}
