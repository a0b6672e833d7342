/*
 * Stand-in for the UPI payment library, which no registry here serves. It is a plain payment
 * stand-in: build() fails when no installed app handles upi://pay; startPayment() starts the
 * upi://pay intent with payee, name, amount, transaction id and note, and then answers the
 * listener unpaid (FAILURE), since no payment app can report back here.
 */
package dev.shreyaspatil.easyupipayment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import dev.shreyaspatil.easyupipayment.listener.PaymentStatusListener;
import dev.shreyaspatil.easyupipayment.model.PaymentApp;
import dev.shreyaspatil.easyupipayment.model.TransactionDetails;
import dev.shreyaspatil.easyupipayment.model.TransactionStatus;

public class EasyUpiPayment {

    private final Activity activity;
    private final Uri paymentUri;
    private final String transactionId;
    private PaymentStatusListener listener;

    private EasyUpiPayment(Activity activity, Uri paymentUri, String transactionId) {
        this.activity = activity;
        this.paymentUri = paymentUri;
        this.transactionId = transactionId;
    }

    public void setPaymentStatusListener(PaymentStatusListener listener) {
        this.listener = listener;
    }

    public void startPayment() {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, paymentUri));
        if (listener != null) {
            listener.onTransactionCompleted(new TransactionDetails(transactionId, TransactionStatus.FAILURE));
        }
    }

    public static class Builder {
        private final Activity activity;
        private final Uri.Builder uri = new Uri.Builder().scheme("upi").authority("pay");
        private String transactionId;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder with(PaymentApp app) {
            return this;
        }

        public Builder setPayeeVpa(String vpa) {
            uri.appendQueryParameter("pa", vpa);
            return this;
        }

        public Builder setPayeeName(String name) {
            uri.appendQueryParameter("pn", name);
            return this;
        }

        public Builder setTransactionId(String id) {
            transactionId = id;
            uri.appendQueryParameter("tid", id);
            return this;
        }

        public Builder setTransactionRefId(String refId) {
            uri.appendQueryParameter("tr", refId);
            return this;
        }

        public Builder setPayeeMerchantCode(String code) {
            uri.appendQueryParameter("mc", code);
            return this;
        }

        public Builder setDescription(String note) {
            uri.appendQueryParameter("tn", note);
            return this;
        }

        public Builder setAmount(String amount) {
            uri.appendQueryParameter("am", amount).appendQueryParameter("cu", "INR");
            return this;
        }

        public EasyUpiPayment build() {
            Uri paymentUri = uri.build();
            if (new Intent(Intent.ACTION_VIEW, paymentUri).resolveActivity(activity.getPackageManager()) == null) {
                throw new IllegalStateException("No UPI app installed");
            }
            return new EasyUpiPayment(activity, paymentUri, transactionId);
        }
    }
}
