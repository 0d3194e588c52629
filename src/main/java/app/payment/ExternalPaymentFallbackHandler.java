/*
 * Response handler that turns an HTTP response into a PaymentResult through
 * Helper.parsePaymentResponse and hands it straight to the ResultCallback. Unlike
 * ExternalPaymentHandler, its constructor accepts any ResultCallback.
 */
package app.payment;

import app.util.Helper;

import callback.ResultCallback;
import http.HttpResponse;
import http.ResponseHandler;
import model.PaymentResult;

public final class ExternalPaymentFallbackHandler implements ResponseHandler {
    public final ResultCallback listener;
    public final PaymentContext context;

    public ExternalPaymentFallbackHandler(PaymentContext context, ResultCallback listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public final void onResult(HttpResponse response) {
        PaymentResult paymentResult = Helper.parsePaymentResponse(response);
        listener.onPaymentResult(paymentResult);
    }
}
