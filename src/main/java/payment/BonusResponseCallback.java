/*
 * Handles the bonus HTTP response by reading the top-level "status" and the "bonus" field of the
 * last entry in the "result" array into an Outcome. That Outcome goes to the callback's
 * onBonusResult. A non-success code, a null body or a JSONException sends a default Outcome
 * instead.
 */
package payment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BonusResponseCallback implements ResponseHandler {
    public final BonusOwner owner;
    public final BonusCallback callback;

    public BonusResponseCallback(BonusOwner owner, SyncEnvironment callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void onBonusResponse(HttpResponse result) {
        // getClass on a null owner.owner throws NullPointerException before any parsing.
        owner.owner.getClass();

        Outcome outcome = new Outcome();
        if (PaymentStatus.isSuccess(result.code)) {
            String body = result.body;
            if (body != null) {
                try {
                    JSONObject root = new JSONObject(body);
                    JSONArray results = root.getJSONArray("result");
                    // With three entries, index 2 is read; an empty array gives index -1, and
                    // org.json throws JSONException.
                    int bonus = results.getJSONObject(results.length() - 1).getInt("bonus");
                    String status = root.getString("status");
                    outcome = new Outcome(status, bonus);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        ((SyncEnvironment) callback).onBonusResult(outcome);
    }
}
