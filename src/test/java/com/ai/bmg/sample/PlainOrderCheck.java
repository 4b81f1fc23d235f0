/*
 * The before and after results start with label(), so a subclass that overrides label, like
 * BulkOrderCheck, changes their text.
 */
package com.ai.bmg.sample;

// Sample tenant implementation with before and after methods
public class PlainOrderCheck extends DefaultOrderCheck {

    protected String label() {
        return "plain";
    }

    public String beforeCheck(String orderId, int qty) {
        return label() + " before " + orderId + " x" + qty;
    }

    public String afterCheck(String orderId, int qty) {
        return label() + " after " + orderId + " x" + qty;
    }
}
