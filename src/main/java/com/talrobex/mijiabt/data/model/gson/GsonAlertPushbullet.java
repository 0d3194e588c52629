/*
 * Alert variant adding a channel and API key string to the shared settings.
 */
package com.talrobex.mijiabt.data.model.gson;

@SuppressWarnings({"unused"})
public class GsonAlertPushbullet extends GsonAlert {
    public String channel, apiKey;
}
