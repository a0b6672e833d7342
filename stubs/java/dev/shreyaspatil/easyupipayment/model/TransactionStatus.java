/*
 * Stand-in for the UPI payment library's transaction states (see EasyUpiPayment).
 */
package dev.shreyaspatil.easyupipayment.model;

public enum TransactionStatus {
    SUCCESS, SUBMITTED, FAILURE
}
