/*
 * Response holder with an integer code and a Result that declares no fields.
 */
package com.talrobex.mijiabt.data.model;

import androidx.annotation.Keep;

@Keep
public class KAnswer {

    public int code;
    public Result result;

    public static final class Result {

    }
}
