// Stand-in for the OpenMediation mediation ad SDK (an ad service, not served here).
package com.openmediation.sdk.utils.model;

/** The placement's scene an ad is shown in; this stand-in has only the default one. */
public class Scene {
    public static final Scene DEFAULT = new Scene("Default");

    private final String name;

    private Scene(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
