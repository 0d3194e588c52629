// Stand-in for PiracyChecker's PirateApp (com.github.javiersantos:piracy-checker is not served).
package com.github.javiersantos.piracychecker.enums;

public final class PirateApp {
    public final String name;
    public final String packageName;

    public PirateApp(String name, String packageName) {
        this.name = name;
        this.packageName = packageName;
    }
}
