package com.obdaro.android.mln.articles.paywall.config;

/**
 * The paywall login's support text and assist mode (see AssistTextUtil).
 */
public class LoginResources {
    private final String assist;
    private final int assistMode;

    public LoginResources(String assist, int assistMode) {
        this.assist = assist;
        this.assistMode = assistMode;
    }

    public String getAssist() {
        return assist;
    }

    public int getAssistMode() {
        return assistMode;
    }
}
