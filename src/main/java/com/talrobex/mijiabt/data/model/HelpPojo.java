/*
 * Holds the list of HelpItemPojo entries that make up the help content.
 */
package com.talrobex.mijiabt.data.model;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class HelpPojo {

    public List<HelpItemPojo> items;
}
