/*
 * Fallback OrderCheck; the one-argument check delegates to the two-argument form with qty 1.
 */
package com.ai.bmg.sample;

// Sample default implementation of OrderCheck
public class DefaultOrderCheck implements OrderCheck {

    public String check(String orderId, int qty) {
        return "default check of " + orderId + " x" + qty;
    }

    public String check(String orderId) {
        return check(orderId, 1);
    }
}
