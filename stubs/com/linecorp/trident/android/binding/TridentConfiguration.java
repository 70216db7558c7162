// Stands in for LINE Game SDK (Trident)'s TridentConfiguration (not served): the settings an app starts the SDK with.
package com.linecorp.trident.android.binding;

public class TridentConfiguration {
    private final String appId;
    private DebugLevel debugLevel;
    private Phase phase = Phase.ReleasePhase;
    private String applicationIdentifier;
    private TridentLanguage language = TridentLanguage.TridentEnglish;

    public TridentConfiguration(String appId) {
        this.appId = appId;
    }

    public void setDebugLevel(DebugLevel debugLevel) {
        this.debugLevel = debugLevel;
    }

    public void setApplicationPhase(Phase phase) {
        this.phase = phase;
    }

    public void setApplicationIdentifier(String applicationIdentifier) {
        this.applicationIdentifier = applicationIdentifier;
    }

    public void setUILanguage(TridentLanguage language) {
        this.language = language;
    }
}
