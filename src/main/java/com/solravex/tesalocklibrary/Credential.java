package com.solravex.tesalocklibrary;

/**
 * A site's credential for opening its doors: the site's remote id, its key as hex text and its
 * plan; hasPlan only reports whether plan bytes are present.
 */
final class Credential {


    private final String key;
    private final byte[] plan;

    private final String siteId;

    Credential(String siteId, String key, byte[] plan) {
        this.key = key;
        this.plan = plan;
        this.siteId = siteId;
    }

    String getKey() {
        return key;
    }

    byte[] getPlan() {
        return plan;
    }

    boolean hasPlan() {
        return plan != null;
    }

    public String getSiteId() {
        return siteId;
    }
}
