package com.talrobex.mijiabt;

import androidx.lifecycle.MutableLiveData;

/** Purchase state that screens observe. */
public final class BillingViewModel {
    public final MutableLiveData<Boolean> proUpgraded = new MutableLiveData<>();
}
