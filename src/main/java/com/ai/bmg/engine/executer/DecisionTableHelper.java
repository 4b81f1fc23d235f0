/*
 * Wraps one shared DMN engine, built once when the class loads, and reuses it for every parse and
 * evaluation.
 */
package com.ai.bmg.engine.executer;

import java.io.InputStream;
import java.util.Map;

import org.camunda.bpm.dmn.engine.DmnDecision;
import org.camunda.bpm.dmn.engine.DmnDecisionTableResult;
import org.camunda.bpm.dmn.engine.DmnEngine;
import org.camunda.bpm.dmn.engine.DmnEngineConfiguration;

// Parses and evaluates DMN decision tables with one engine built from the default configuration
public class DecisionTableHelper {

    private static final DmnEngine dmnEngine = DmnEngineConfiguration.createDefaultDmnEngineConfiguration()
            .buildEngine();

    /**
     * The key must match a decision's id in the XML.
     */
    public static DmnDecision parseDecision(String decisionKey, InputStream inputStream) {
        return dmnEngine.parseDecision(decisionKey, inputStream);
    }

    /**
     * Variables are bound by name to the table's input expressions.
     */
    public static DmnDecisionTableResult evaluateDecisionTable(DmnDecision decision, Map<String, Object> variables) {
        return dmnEngine.evaluateDecisionTable(decision, variables);
    }
}
