/*
 * Stand-in for the UPI payment library's app choice (see EasyUpiPayment).
 */
package dev.shreyaspatil.easyupipayment.model;

public enum PaymentApp {
    ALL
}
