/*
 * Two check overloads differing only by qty exercise lookup by parameter types.
 */
package com.ai.bmg.sample;

// Sample extension interface
public interface OrderCheck {

    String check(String orderId, int qty);

    String check(String orderId);
}
