/*
 * Alert variant adding recipient and sender address strings to the shared settings.
 */
package com.talrobex.mijiabt.data.model.gson;

@SuppressWarnings({"MismatchedReadAndWriteOfArray", "unused"})
public class GsonAlertEmail extends GsonAlert {
    public String toAddress, fromAddress;
}
