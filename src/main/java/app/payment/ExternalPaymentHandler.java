/*
 * Follows the same parse-and-forward path as ExternalPaymentFallbackHandler:
 * Helper.parsePaymentResponse builds a PaymentResult from the response, and the listener receives
 * it. The constructor only accepts a PaymentResultForwarder, stored under its ResultCallback type.
 */
package app.payment;

import app.util.Helper;

import callback.ResultCallback;
import http.HttpResponse;
import http.ResponseHandler;
import model.PaymentResult;
import payment.PaymentResultForwarder;

public final class ExternalPaymentHandler implements ResponseHandler {
    public final ResultCallback listener;
    public final PaymentContext context;

    public ExternalPaymentHandler(PaymentContext context, PaymentResultForwarder listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public final void onResult(HttpResponse response) {
        PaymentResult paymentResult = Helper.parsePaymentResponse(response);
        listener.onPaymentResult(paymentResult);
    }
}
