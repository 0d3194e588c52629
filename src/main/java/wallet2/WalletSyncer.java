/*
 * Handles an HTTP response carrying wallet credentials, all through the shared sync session
 * reached from the environment given to the constructor. Unless the parsed flag is set, it stores
 * the credentials in the session state, asks the broker API for the wallet's latest in-app
 * transaction through a TransactionsHandler, and shows the account's fiat and APPC balances. When
 * the flag is set, it only stops the session's loading indicator.
 */
package wallet2;

import android.widget.TextView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.HashMap;

import wallet.WalletBalance;
import wallet.WalletCredentials;

import http.Client;
import http.HttpResponse;
import http.ResponseHandler;

import requests.WalletRequest;

import holder.WalletHolder;

import account.AccountDetails;
import account.AccountInfo;
import account.SyncContext;

import payment.ApiClient;
import payment.SyncEnvironment;
import payment.SyncSession;
import payment.SyncState;
import payment.TransactionRequest;
import payment.TransactionsHandler;

import app.payment.ui.PaymentMethodsView;

public final class WalletSyncer implements ResponseHandler {

    public final SyncRequest request;

    /**
     * The constructor stores a SyncEnvironment here, and handleResponse casts it back to reach the
     * session.
     */
    public final SyncContext store;

    public WalletSyncer(SyncRequest request, SyncEnvironment environment) {
        this.request = request;
        this.store = environment;
    }

    @Override
    public final void handleResponse(HttpResponse response) {
        WalletCredentials credentials = WalletRequest.parse(response);
        String address = credentials.address;
        String signature = credentials.signature;
        boolean flag = credentials.flag;
        // Rebuilds the credentials from the parsed address, signature and flag, with 1 as the
        // second argument in place of whatever the parsed object held.
        WalletCredentials updated = new WalletCredentials(address, 1, signature, flag);
        // Even when the rebuilt credentials fail isValid, the address is still handed to the
        // request's callback, and processing goes on.
        if (!updated.isValid()) {
            request.callback.address = address;
        }
        SyncEnvironment environment = (SyncEnvironment) this.store;
        SyncSession session = environment.session;
        if (!flag) {
            ((SyncState) session.state).credentials = updated;
            AccountInfo account = session.account;
            AccountDetails details = account.getAccountDetails();
            String appcAmount = details.appcAmount();
            WalletHolder holder = session.walletHolder;
            // The holder's APPC balance is set from the account details before the transaction
            // query is sent.
            holder.appcBalance = appcAmount;
            TransactionRequest transactionRequest = new TransactionRequest(session, updated, details, account);
            String product = account.getProduct();
            String domain = account.getDomain();
            ApiClient apiClient = (ApiClient) holder.apiClient;
            TransactionsHandler handler = new TransactionsHandler(transactionRequest);
            // Query for the latest in-app transaction signed by this wallet
            HashMap<String, String> query = new HashMap<>();
            query.put("wallet.address", address);
            query.put("wallet.signature", signature);
            query.put("cursor", "0");
            query.put("type", "INAPP");
            query.put("limit", "1");
            query.put("sort.name", "latest");
            query.put("sort.reverse", "false");
            // Product is sent only when present, while domain is always put in the query, even
            // when null.
            if (product != null) {
                query.put("product", product);
            }
            query.put("domain", domain);
            ArrayList parts = new ArrayList<>();
            HashMap fields = new HashMap<>();
            HashMap headers = new HashMap<>();
            ((Client) apiClient.client).request("/broker/8.20180518/transactions", "GET", parts, query, fields, headers, handler);
            // The balances shown below come from the account details, not from the transaction
            // query's result.
            String amount = details.amount();
            String currency = details.currency();
            String appc = details.appcAmount();
            WalletBalance balance = new WalletBalance(amount, currency, appc);
            SyncState state = (SyncState) session.state;
            state.balance = balance;
            PaymentMethodsView view = state.view;
            TextView fiatText = view.fiatBalanceText;
            TextView appcText = view.appcBalanceText;
            // Pads or rounds to two decimals, so "3.1" becomes "3.10"; new BigDecimal throws
            // NumberFormatException if either string is not a number.
            Format format = new DecimalFormat("0.00");
            String formattedAmount = format.format(new BigDecimal(amount));
            String formattedAppc = format.format(new BigDecimal(appc));
            // With amount "3.1" and currency "USD" this shows "3.10 USD".
            fiatText.setText(String.format("%s %s", formattedAmount, currency));
            appcText.setText(String.format("%s %s", formattedAppc, "APPC"));
        } else {
            ((SyncState) session.state).loading.stop();
        }
    }
}
