// Stand-in for PiracyChecker's error kinds (com.github.javiersantos:piracy-checker is not served).
package com.github.javiersantos.piracychecker.enums;

public enum PiracyCheckerError {
    SIGNATURE_NOT_VALID("This app has been modified or is not signed by its maker."),
    PIRATE_APP_INSTALLED("A piracy tool is installed on this device."),
    BLOCK_PIRATE_APP("A piracy tool was installed on this device."),
    USING_DEBUG_APP("This is a debug build."),
    USING_APP_IN_EMULATOR("The app runs in an emulator."),
    NOT_LICENSED("This app is not licensed.");

    private final String text;

    PiracyCheckerError(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
