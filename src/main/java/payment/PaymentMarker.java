/*
 * Declares no members, so it serves only to mark types.
 */
package payment;

public interface PaymentMarker {
}
