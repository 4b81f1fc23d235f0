/*
 * Holds a business identity's implementation of one extension point. It is filled first with the
 * names and the decision text from a metadata row, then with the resolved class or parsed
 * decision, and finally linked to its extension point. The tests expect a blank method name to
 * count as no method.
 */
package com.ai.bmg.engine.bean;

import com.ai.bmg.common.extension.bean.CachedResultObject;

import org.camunda.bpm.dmn.engine.DmnDecision;

/**
 * A business identity's implementation of an extension point: a fixed class or a decision table
 * that picks it, and the method names for before, after, replace and exception.
 */
public class ExtensionImplementBean extends CachedResultObject {

    private String extensionImplClassName;
    /**
     * Resolved from extensionImplClassName; when a decision table is present, the tests expect the
     * table's choice to be used instead.
     */
    private Class extensionImplClass;
    /**
     * The DMN XML text from the row's DECISION_CONTENT column; it is null when no table is stored.
     */
    private String decisionContent;
    /**
     * Parsed from decisionContent; it is evaluated with the business parameters and context to
     * choose the implementation class.
     */
    private DmnDecision decision;
    /**
     * The four method names each pick one AOP role (before, after, replace, exception) on the
     * chosen class, so one row can serve all four lookups.
     */
    private String beforeMethodName;
    private String afterMethodName;
    private String replaceMethodName;
    private String exceptionMethodName;
    /**
     * Attached after loading; the tests expect no implementation to be returned when its extension
     * point has no row.
     */
    private ExtensionPointBean extensionPointBean;

    public String getExtensionImplClassName() {
        return extensionImplClassName;
    }

    public void setExtensionImplClassName(String extensionImplClassName) {
        this.extensionImplClassName = extensionImplClassName;
    }

    public Class getExtensionImplClass() {
        return extensionImplClass;
    }

    public void setExtensionImplClass(Class extensionImplClass) {
        this.extensionImplClass = extensionImplClass;
    }

    public String getDecisionContent() {
        return decisionContent;
    }

    public void setDecisionContent(String decisionContent) {
        this.decisionContent = decisionContent;
    }

    public DmnDecision getDecision() {
        return decision;
    }

    public void setDecision(DmnDecision decision) {
        this.decision = decision;
    }

    public String getBeforeMethodName() {
        return beforeMethodName;
    }

    public void setBeforeMethodName(String beforeMethodName) {
        this.beforeMethodName = beforeMethodName;
    }

    public String getAfterMethodName() {
        return afterMethodName;
    }

    public void setAfterMethodName(String afterMethodName) {
        this.afterMethodName = afterMethodName;
    }

    public String getReplaceMethodName() {
        return replaceMethodName;
    }

    public void setReplaceMethodName(String replaceMethodName) {
        this.replaceMethodName = replaceMethodName;
    }

    public String getExceptionMethodName() {
        return exceptionMethodName;
    }

    public void setExceptionMethodName(String exceptionMethodName) {
        this.exceptionMethodName = exceptionMethodName;
    }

    public ExtensionPointBean getExtensionPointBean() {
        return extensionPointBean;
    }

    public void setExtensionPointBean(ExtensionPointBean extensionPointBean) {
        this.extensionPointBean = extensionPointBean;
    }
}
