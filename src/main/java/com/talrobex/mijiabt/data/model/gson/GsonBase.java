/*
 * Serializable base for the model classes; toString renders the object's fields as JSON through a
 * default Gson instance.
 */
package com.talrobex.mijiabt.data.model.gson;

import com.google.gson.GsonBuilder;

import java.io.Serializable;

@SuppressWarnings({"unused"})
class GsonBase implements Serializable {
    public GsonBase() {
    }

    @Override
    public String toString() {
        return new GsonBuilder().create().toJson(this);
    }
}
