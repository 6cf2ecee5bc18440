/*
 * An immutable value holder for the paywall: the login resources plus a support email, an email
 * subject and a phone number. Each of those three contact fields may be null, so callers must
 * check them before use.
 */
package com.obdaro.android.mln.articles.paywall.config;

import androidx.annotation.Nullable;

/**
 * The paywall's configuration: its login texts and how to reach support.
 */
public class PaywallResources {
    private final LoginResources loginResources;
    private final String supportEmail;
    private final String emailSubject;
    private final String supportPhone;

    /**
     * Only the three contact fields are marked nullable; loginResources is stored exactly as it is
     * passed.
     */
    public PaywallResources(LoginResources loginResources, @Nullable String supportEmail,
                            @Nullable String emailSubject, @Nullable String supportPhone) {
        this.loginResources = loginResources;
        this.supportEmail = supportEmail;
        this.emailSubject = emailSubject;
        this.supportPhone = supportPhone;
    }

    public LoginResources getLoginResources() {
        return loginResources;
    }

    @Nullable
    public String getSupportEmail() {
        return supportEmail;
    }

    @Nullable
    public String getEmailSubject() {
        return emailSubject;
    }

    @Nullable
    public String getSupportPhone() {
        return supportPhone;
    }
}
