// Stand-in for PiracyChecker's callback (com.github.javiersantos:piracy-checker is not served).
package com.github.javiersantos.piracychecker.callbacks;

import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;
import com.github.javiersantos.piracychecker.enums.PirateApp;

public abstract class PiracyCheckerCallback {
    /** Every configured check passed. */
    public abstract void allow();

    /** A check refused; app is the piracy tool found, or null. */
    public abstract void doNotAllow(PiracyCheckerError error, PirateApp app);

    public void onError(PiracyCheckerError error) {
    }
}
