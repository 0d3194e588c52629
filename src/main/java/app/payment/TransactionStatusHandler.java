/*
 * Handles the reply to a transaction status request and moves the payment flow to its next step.
 * The body is parsed into a PaymentOutcome, and the outcome's error flag and transaction status
 * then pick one of four paths. An error or a failed, canceled or invalid status reports the
 * failure and shows the card view's error. A completed transaction logs an analytics event and,
 * for in-app items, requests the purchase record. Any other status schedules another poll five
 * seconds later.
 */
package app.payment;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import account.AccountInfo;
import analytics.Analytics;
import app.parse.JsonDeviceParser;
import app.util.Helper;
import billing.Address;
import billing.Transaction;
import callback.OrderCallback;
import http.HttpClient;
import http.HttpResponse;
import http.ResponseHandler;
import httpstatus.PaymentStatus;
import model.PaymentOutcome;
import model.PaymentRequest;
import payment.ApiClient;
import payment.Callbacks;
import payment.CardPaymentView;
import payment.PaymentPresenter;
import payment.PollingRunnable;
import payment.PurchaseOrder;
import payment.PurchaseResponseHandler;
import payment.PurchaseResultListener;

public final class TransactionStatusHandler implements ResponseHandler {
    /**
     * Must be a PurchaseOrder at run time, because onResult casts it to reach the presenter.
     */
    public final OrderCallback listener;
    /**
     * Supplies the device parser through its flow value.
     */
    public final PaymentContext context;

    public TransactionStatusHandler(PaymentContext context, OrderCallback listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public final void onResult(HttpResponse response) {
        // The flow value must hold a JsonDeviceParser, or this cast throws ClassCastException.
        JsonDeviceParser deviceParser = (JsonDeviceParser) context.flow.value;
        String body = response.body;
        int statusCode = response.statusCode;
        // Starts from an outcome built from the status code alone. It is replaced only when the
        // status counts as successful, the body is non-null and parsing succeeds. A JSON or
        // argument error is printed and the status-only outcome is kept.
        PaymentOutcome outcome = new PaymentOutcome(statusCode);
        if (PaymentStatus.isSuccessful(statusCode) && body != null) {
            try {
                outcome = deviceParser.parseDevice(new JSONObject(body), statusCode);
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        PurchaseOrder order = (PurchaseOrder) this.listener;
        PaymentPresenter presenter = order.presenter;
        if (outcome.isError) {
            // String.valueOf turns a null message into the text "null" rather than throwing.
            String message = String.valueOf(outcome.message);
            PaymentRequest request = presenter.request;
            presenter.helper.reportPaymentFailure(request, message, null, null);
            ((CardPaymentView) presenter.view).showError();
        } else {
            Transaction transaction = outcome.transaction;
            Transaction.TransactionStatus transactionStatus = transaction.status;
            PaymentRequest paymentRequest = presenter.request;
            Helper helper = presenter.helper;
            if (transactionStatus == Transaction.TransactionStatus.COMPLETED) {
                AccountInfo accountInfo = paymentRequest.accountInfo;
                String accountId = accountInfo.getAccountId();
                String sku = accountInfo.getSku();
                String packageName = paymentRequest.packageName;
                // Any payment type other than "credit_card" is logged as "paypal". For example,
                // "wallet" yields "paypal".
                String selectedMethodName = paymentRequest.paymentType.equals("credit_card") ? "credit_card" : "paypal";
                String accountType = accountInfo.getType();
                Analytics analyticsInstance = (Analytics) helper.value;
                // The last argument marks this event as a successful conclusion.
                HashMap params = Analytics.buildParams(accountId, sku, packageName, selectedMethodName, accountType, "success");
                analyticsInstance.analytics.logEvent("appcoins_guest_sdk_payment_conclusion", params);

                // Both branches below end in this listener, which carries the presenter and the
                // parsed outcome.
                PurchaseResultListener purchaseResultListener = new PurchaseResultListener(presenter, outcome);
                AccountInfo purchaseAccount = paymentRequest.accountInfo;
                String type = purchaseAccount.getType();
                String walletAddressAccount = purchaseAccount.getAccountId();
                String skuAccount = purchaseAccount.getSku();
                Callbacks callbacks = presenter.callbacks;
                // The check ignores case, so "INAPP" and "inapp" both take the request path.
                if (type.equalsIgnoreCase("inapp")) {
                    ApiClient apiClient = callbacks.apiClient;
                    PurchaseResponseHandler responseHandler = new PurchaseResponseHandler(purchaseResultListener);
                    // The segments are the wallet address, "products", the SKU and "purchase".
                    ArrayList pathSegments = new ArrayList();
                    pathSegments.add(walletAddressAccount);
                    pathSegments.add("products");
                    pathSegments.add(skuAccount);
                    pathSegments.add("purchase");
                    HashMap headers = new HashMap();
                    // The wallet address and signature go as headers. The path segments follow the
                    // order of pathSegments.
                    headers.put("wallet.address", paymentRequest.walletAddress);
                    headers.put("wallet.signature", paymentRequest.walletSignature);
                    ((HttpClient) apiClient.client).request("/inapp/8.20180518/packages", "GET", pathSegments, headers, null, null, responseHandler);
                } else {
                    // Other account types skip the network call and hand the listener an empty
                    // Address directly.
                    Log.w("TAG", "Unknown transaction type");
                    purchaseResultListener.onPurchaseResult(new Address());
                }
            } else {
                Transaction.TransactionStatus status = transaction.status;
                // These three statuses are final failures. The status name is appended to the
                // message, for example "Transaction Status: FAILED".
                if (status == Transaction.TransactionStatus.FAILED
                        || status == Transaction.TransactionStatus.CANCELED
                        || status == Transaction.TransactionStatus.INVALID_TRANSACTION) {
                    helper.reportPaymentFailure(paymentRequest, "Transaction Status: " + status, null, null);
                    ((CardPaymentView) presenter.view).showError();
                } else {
                    // Transaction still pending: poll its status again later
                    Handler handler = new Handler();
                    PollingRunnable runnable = new PollingRunnable(presenter, order.listener, order, handler);
                    // Stores the runnable under its handler, which keeps each scheduled poll
                    // reachable through the presenter.
                    presenter.pendingPolls.put(handler, runnable);
                    // The next status check runs 5000 ms after this reply.
                    handler.postDelayed(runnable, 5000L);
                }
            }
        }

    }
}
