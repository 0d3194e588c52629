/*
 * Handles the response that prices a payment and lists its methods. A successful body is parsed
 * into PaymentDetails: the amount, the currency, the first payment method as JSON text and the
 * first stored card if there is one. The amount is then shown on the card view. For credit card
 * requests the view is asked to show the stored card. For other types the card form is reset, a
 * loading state is shown, and presenter.callbacks.startPayment is called with the parsed method
 * and transaction data, reporting back through an InitiatePaymentListener.
 */
package app.payment;

import java.math.BigDecimal;
import java.util.Formatter;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import account.AccountInfo;
import account.ProductInfo;
import callback.PaymentCallback;
import card.CardInfo;
import http.HttpResponse;
import http.ResponseHandler;
import httpstatus.PaymentStatus;
import model.PaymentDetails;
import model.PaymentMethodData;
import model.PaymentRequest;
import model.TransactionData;
import payment.CardPaymentView;
import payment.InitiatePaymentListener;
import payment.PaymentPresenter;
import payment.PaymentView;
import payment.PresenterHolder;

public final class PaymentResultHandler implements ResponseHandler {
    public final PaymentCallback callback;
    public final PaymentContext context;

    public PaymentResultHandler(PaymentContext context, PresenterHolder presenterHolder) {
        this.context = context;
        this.callback = presenterHolder;
    }

    @Override
    public final void onResult(HttpResponse response) {
        // Starts as a default PaymentDetails, so a failing status, a null body or a JSON error
        // still reaches the isError check below with this default instance.
        PaymentDetails details = new PaymentDetails();
        String resultBody = response.body;
        int statusCode = response.statusCode;
        if (PaymentStatus.isSuccessful(statusCode) && resultBody != null) {
            try {
                JSONObject json = new JSONObject(resultBody);
                // The price and payment objects are required: getJSONObject or getString throws
                // JSONException if one is missing, which skips the rest of the parse and leaves
                // details at its default.
                JSONObject priceJson = json.getJSONObject("price");
                // The value is read as text into a BigDecimal, so an amount such as "19.99" keeps
                // its exact decimal digits.
                BigDecimal value = new BigDecimal(priceJson.getString("value"));
                String currency = priceJson.getString("currency");
                JSONObject paymentJson = json.getJSONObject("payment");
                JSONArray paymentMethods = paymentJson.optJSONArray("paymentMethods");
                JSONArray storedPaymentMethods = paymentJson.optJSONArray("storedPaymentMethods");

                // Only the first entry of each array is used. An absent array, or a first entry
                // that is not an object, gives an empty method string here and a null card below.
                JSONObject paymentMethod = paymentMethods != null ? paymentMethods.optJSONObject(0) : null;
                String paymentMethodJson = paymentMethod != null ? paymentMethod.toString() : "";

                JSONObject storedPaymentMethod;
                CardInfo cardInfo;
                if (storedPaymentMethods != null && (storedPaymentMethod = storedPaymentMethods.optJSONObject(0)) != null) {
                    // Every stored-card field is required; if one is missing, the JSONException
                    // abandons the whole parse, not just the card.
                    String cardLast4Numbers = storedPaymentMethod.getString("lastFour");
                    int expMonth = storedPaymentMethod.getInt("expiryMonth");
                    int expYear = storedPaymentMethod.getInt("expiryYear");
                    String cardId = storedPaymentMethod.getString("id");
                    String cardType = storedPaymentMethod.getString("type");
                    cardInfo = new CardInfo(cardLast4Numbers, expMonth, expYear, cardId, cardType);
                } else {
                    cardInfo = null;
                }
                details = new PaymentDetails(value, currency, paymentMethodJson, cardInfo, !PaymentStatus.isSuccessful(statusCode));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        PaymentPresenter presenter = ((PresenterHolder) this.callback).presenter;
        if (details.isError) {
            ((CardPaymentView) presenter.view).showError();
        } else {
            CardPaymentView cardView = (CardPaymentView) presenter.view;
            BigDecimal amount = details.value;
            cardView.amount = amount;
            String currency = cardView.currency = details.currency;
            // The %(,.2f pattern groups thousands, rounds to two decimals and puts negatives in
            // parentheses, using separators from the default locale. For example, 1234.5 becomes
            // 1,234.50 in an English locale and -3 becomes (3.00); a space and the currency code
            // follow.
            String formattedAmount = new Formatter().format(Locale.getDefault(), "%(,.2f", Double.valueOf(amount.doubleValue()))
                    .toString();
            cardView.binding.amountText.setText(String.format("%s %s", formattedAmount, currency));
            PaymentRequest request = presenter.request;
            boolean isCreditCard = request.paymentType.equals("credit_card");
            PaymentView paymentView = presenter.view;
            if (isCreditCard) {
                ((CardPaymentView) paymentView).showStoredCard(details.cardInfo);
            } else {
                CardPaymentView redirectView = (CardPaymentView) paymentView;
                // On the non-card path the form is cleared and a loading state shown before the
                // payment is started through presenter.callbacks. Its outcome is delivered to the
                // InitiatePaymentListener built from the presenter.
                redirectView.cardForm.reset();
                redirectView.showLoading();
                AccountInfo accountInfo = request.accountInfo;
                ProductInfo productInfo = accountInfo.getProductInfo();
                PaymentMethodType methodType = request.paymentType.equals("credit_card")
                        ? PaymentMethodType.CREDIT_CARD : PaymentMethodType.PAYPAL;
                String accountId = accountInfo.getAccountId();
                InitiatePaymentListener paymentListener = new InitiatePaymentListener(presenter);
                PaymentMethodData methodData = new PaymentMethodData(details.paymentMethod, presenter.returnUrl, false);
                // The amount is sent as BigDecimal.toString text, not the locale-formatted string
                // shown on screen, together with the product reference, origin, SKU and account
                // type from the request's account.
                TransactionData transactionData = new TransactionData(amount.toString(), details.currency,
                        productInfo.getReference(), methodType.getValue(), accountId, productInfo.getOrigin(),
                        accountInfo.getSku(), accountInfo.getType());
                presenter.callbacks.startPayment(methodData, transactionData, request.walletAddress, accountId, paymentListener);
            }
        }
    }
}
