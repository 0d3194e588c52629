/*
 * Alert variant adding a destination number string to the shared alert settings.
 */
package com.talrobex.mijiabt.data.model.gson;

@SuppressWarnings({"unused"})
public class GsonAlertSms extends GsonAlert {
    public String toNumber;
}
