/*
 * One help entry: text, target app type and a version window. pos and maxVer default to
 * Integer.MAX_VALUE.
 */
package com.talrobex.mijiabt.data.model;

import androidx.annotation.Keep;

@Keep
public class HelpItemPojo {

    public String appType;
    public String title;
    public String desc;
    public int pos = Integer.MAX_VALUE;
    public int minVer;
    public int maxVer = Integer.MAX_VALUE;
    public boolean disabled;
}
