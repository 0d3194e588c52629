/*
 * Alert variant adding user and token strings to the shared alert settings.
 */
package com.talrobex.mijiabt.data.model.gson;

@SuppressWarnings({"MismatchedReadAndWriteOfArray", "unused"})
public class GsonAlertPushover extends GsonAlert {
    public String user, token;
}
