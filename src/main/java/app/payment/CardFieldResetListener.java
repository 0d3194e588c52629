/*
 * Handles an HTTP response for the card payment screen. A failing status shows the view's error.
 * Success clears the stored payment id and returns the number, expiry and security code fields to
 * empty manual entry, then tells the view there is no stored card.
 */
package app.payment;

import android.view.View;
import android.widget.EditText;

import app.payment.ui.NumberEditText;
import http.HttpResponse;
import http.ResponseHandler;
import httpstatus.PaymentStatus;
import payment.CardPaymentView;
import payment.PaymentPresenter;
import payment.PresenterHolder;
import storedcard.StoredCardCallback;

public final class CardFieldResetListener implements ResponseHandler {
    public final StoredCardCallback view;

    public CardFieldResetListener(PresenterHolder presenterHolder) {
        // The PresenterHolder is stored under its StoredCardCallback type, and onResult casts it
        // back to PresenterHolder to reach the presenter.
        this.view = presenterHolder;
    }

    @Override
    public final void onResult(HttpResponse response) {
        if (!PaymentStatus.isSuccessful(response.statusCode)) {
            ((CardPaymentView) ((PresenterHolder) this.view).presenter.view).showError();
        } else {
            // Drop the stored card and re-enable manual card entry
            PaymentPresenter presenter = ((PresenterHolder) this.view).presenter;
            CardPaymentView cardView = (CardPaymentView) presenter.view;
            cardView.binding.paymentData.setStoredPaymentId("");
            NumberEditText cardNumberField = cardView.binding.cardNumberField;
            cardNumberField.setText("");
            cardNumberField.setCacheSavedNumber("");
            // Only the number field stays visible and editable after the reset. Expiry and
            // security code are emptied but hidden with INVISIBLE, which keeps their layout space,
            // while the stored card label uses GONE and gives up its space.
            cardNumberField.setEnabled(true);
            EditText expiryDateField = cardView.binding.expiryDateField;
            expiryDateField.setText("");
            expiryDateField.setEnabled(true);
            expiryDateField.setVisibility(View.INVISIBLE);
            EditText securityCodeField = cardView.binding.securityCodeField;
            securityCodeField.setText("");
            securityCodeField.setVisibility(View.INVISIBLE);
            cardView.binding.storedCardLabel.setVisibility(View.GONE);
            ((CardPaymentView) presenter.view).showStoredCard(null);
        }

    }
}
