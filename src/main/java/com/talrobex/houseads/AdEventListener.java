/*
 * Empty listener type for ad events; it declares no callbacks.
 */
package com.talrobex.houseads;

public interface AdEventListener {
}
