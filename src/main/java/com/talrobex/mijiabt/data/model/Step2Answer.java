/*
 * Holds userId, ssecurity and location strings from a second-step response.
 */
package com.talrobex.mijiabt.data.model;

import androidx.annotation.Keep;

@Keep
public class Step2Answer {

    public String userId;
    public String ssecurity;
    public String location;
}
