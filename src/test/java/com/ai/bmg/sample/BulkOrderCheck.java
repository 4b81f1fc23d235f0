package com.ai.bmg.sample;

// Sample tenant implementation that a decision table picks for large orders
public class BulkOrderCheck extends PlainOrderCheck {

    protected String label() {
        return "bulk";
    }
}
