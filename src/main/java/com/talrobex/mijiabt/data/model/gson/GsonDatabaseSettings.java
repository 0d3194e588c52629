/*
 * Nullable database options; boxed types let an absent JSON value remain null.
 */
package com.talrobex.mijiabt.data.model.gson;

@SuppressWarnings({"unused"})
public class GsonDatabaseSettings extends GsonBase {
    public Boolean tempAndHum, bat;
    public Long interval;
}
