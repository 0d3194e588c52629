/*
 * Declares an interface of three parameterless methods, each returning a long, annotated with
 * KeepForSdk and ShowFirstParty.
 */
package com.google.android.gms.common.util;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.internal.ShowFirstParty;

@ShowFirstParty
@KeepForSdk
public interface Clock {
    @KeepForSdk
    long ഏ();

    @KeepForSdk
    long ᡤ();

    @KeepForSdk
    long 䊜();
}
