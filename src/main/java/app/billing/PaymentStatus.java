package app.billing;

/**
 * Would turn the hidden remote-config values (xau1/xau2) into the cloud login's addresses. No
 * decoder is written here: every value stays unresolved (null), so the key fetch reports its
 * error.
 */
public final class PaymentStatus {
    public static String resolve(String value) {
        return null;
    }
}
