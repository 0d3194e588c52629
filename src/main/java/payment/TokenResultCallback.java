/*
 * Stores the received token string in the target TokenHolder, then counts down the latch. Because
 * the write comes before countDown, a thread returning from await sees the token.
 */
package payment;

import java.util.concurrent.CountDownLatch;

public final class TokenResultCallback implements Callbacks.Callback {
    public final TokenHolder target;
    public final CountDownLatch latch;

    public TokenResultCallback(TokenHolder target, CountDownLatch latch) {
        this.target = target;
        this.latch = latch;
    }

    @Override
    public void onTokenReceived(Address result) {
        String token = (String) result.data;
        target.token = token;
        latch.countDown();
    }
}
