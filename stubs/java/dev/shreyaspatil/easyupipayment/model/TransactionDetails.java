/*
 * Stand-in for the UPI payment library's transaction result (see EasyUpiPayment).
 */
package dev.shreyaspatil.easyupipayment.model;

public class TransactionDetails {

    private final String transactionId;
    private final TransactionStatus transactionStatus;

    public TransactionDetails(String transactionId, TransactionStatus transactionStatus) {
        this.transactionId = transactionId;
        this.transactionStatus = transactionStatus;
    }

    public String getTransactionId() { return transactionId; }

    public TransactionStatus getTransactionStatus() { return transactionStatus; }

    @Override
    public String toString() {
        return "TransactionDetails{transactionId=" + transactionId + ", status=" + transactionStatus + "}";
    }
}
