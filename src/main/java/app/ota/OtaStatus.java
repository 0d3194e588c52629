package app.ota;

/**
 * The firmware flash's cancel flag: reset when a flash starts, honoured by the frame sender.
 */
public final class OtaStatus {
    public static volatile boolean cancelled;
}
