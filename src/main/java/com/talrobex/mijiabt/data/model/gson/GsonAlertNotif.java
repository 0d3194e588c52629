/*
 * Alert variant that adds no fields to the shared alert settings.
 */
package com.talrobex.mijiabt.data.model.gson;

@SuppressWarnings({"unused"})
public class GsonAlertNotif extends GsonAlert {
}
