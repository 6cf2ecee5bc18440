/*
 * Builds the clickable support text for the paywall login screen from login configuration, and
 * returns an absent Optional when the configured assist mode is 0. getAssistTextSpan assembles the
 * assist message, a "tap to" prompt and one or two underlined, theme-colored links. Each link
 * wraps a deferred action that runs on click: it reads the support email or phone from the same
 * config, builds an Intent and hands it to the PaywallAssistListener instead of starting it. No
 * Intent is built, and no support address or number is checked, until a link is tapped.
 */
package com.obdaro.android.mln.articles.paywall;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.paywall.config.LoginResources;
import com.obdaro.android.mln.articles.paywall.config.PaywallResources;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import rx.functions.Action0;

public class AssistTextUtil {

    // Assist modes: 0 = none, 1 = email only, 2 = phone only, 3 = email and phone
    public static Optional<Spannable> getAssistTextSpan(Resources resources,
                                                        PaywallResources config,
                                                        PaywallAssistListener listener) {
        LoginResources loginResources = config.getLoginResources();
        String assistText = loginResources.getAssist();
        int assistMode = loginResources.getAssistMode();
        // Mode 0 returns before any resource lookup or action creation, so the caller gets nothing
        // to show and can hide the assist area.
        if(assistMode == 0) {
            return Optional.absent();
        }

        SpannableStringBuilder assistTextBuilder = new SpannableStringBuilder();

        assistTextBuilder.append(assistText);
        assistTextBuilder.append('\n');

        String assistAppend = resources.getString(R.string.paywall_support_tap_to);
        assistTextBuilder.append(assistAppend);

        assistTextBuilder.append(' ');

        String emailLinkTitle = resources.getString(R.string.paywall_support_email_link);
        // Both link actions are created up front whatever the mode. They only capture the config
        // and listener, so a missing support email or phone fails later, when its link is tapped,
        // not while the text is built.
        Action0 emailAction = getSendSupportEmailAction(resources, config, listener);

        String phoneLinkTitle = resources.getString(R.string.paywall_support_call_link);
        Action0 phoneAction = getDialSupportAction(config, listener);

        // For mode 3 the result reads: assist text, newline, the "tap to" string, a space, the
        // email link, " or ", then the phone link. Modes 1 and 2 append a single link. Any other
        // nonzero mode still returns text, but it ends after the space with no link.
        if(assistMode == 3) {
            SpannableString emailLinkSpan = buildHighlightActionSpan(emailLinkTitle,
                                                                     resources,
                                                                     emailAction);
            assistTextBuilder.append(emailLinkSpan);
            assistTextBuilder.append(" or ");
            SpannableString phoneLinkSpan = buildHighlightActionSpan(phoneLinkTitle,
                                                                     resources,
                                                                     phoneAction);
            assistTextBuilder.append(phoneLinkSpan);
        } else if(assistMode == 2) {
            SpannableString phoneLinkSpan = buildHighlightActionSpan(phoneLinkTitle,
                                                                     resources,
                                                                     phoneAction);
            assistTextBuilder.append(phoneLinkSpan);
        } else if(assistMode == 1) {
            SpannableString emailLinkSpan = buildHighlightActionSpan(emailLinkTitle,
                                                                     resources,
                                                                     emailAction);
            assistTextBuilder.append(emailLinkSpan);
        }

        // The builder is created fresh on each call and returned as the Spannable itself, with its
        // link spans attached.
        return Optional.of(assistTextBuilder);
    }

    /**
     * Underlines the whole label, colors it with the app theme tint and makes it clickable. Every
     * span covers 0 to length with EXCLUSIVE_EXCLUSIVE flags, so text appended after it in the
     * builder, such as " or ", does not pick up the link styling. The tint color is read once,
     * when the span is built.
     */
    private static SpannableString buildHighlightActionSpan(String spanLabel, Resources resources,
                                                            final Action0 onSpanClickListener) {
        SpannableString spannableString = new SpannableString(spanLabel);
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(
                new ForegroundColorSpan(MobileLocalNews.getAppThemeTinter().getColor()), 0,
                spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                onSpanClickListener.call();
            }
        }, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Wraps sendSupportEmail so the config and listener are read only when the email link is
     * clicked, not when the text is assembled.
     */
    private static Action0 getSendSupportEmailAction(final Resources resources,
                                                     final PaywallResources config,
                                                     final PaywallAssistListener listener) {
        return new Action0() {
            @Override
            public void call() {
                sendSupportEmail(resources, config, listener);
            }
        };
    }

    private static void sendSupportEmail(Resources resources, PaywallResources config,
                                         PaywallAssistListener listener) {
        // A null support email throws NullPointerException from inside the click handler. The
        // subject is the config's own value, falling back to a formatted resource string when the
        // config gives none.
        String toEmail = Preconditions.checkNotNull(config.getSupportEmail(),
                                      "Unable to send support email without " + "a specific address");
        String emailSubject = MoreObjects.firstNonNull(config.getEmailSubject(), resources.getString(R.string.paywall_support_subject, "DawgNation"));

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type lets Android offer apps that handle email. The recipient goes in
        // as a one-element array because EXTRA_EMAIL expects a String array.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{toEmail});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        // The listener receives the raw address and subject together with the Intent and decides
        // how to launch it.
        listener.sendEmail(toEmail, emailSubject, emailIntent);
    }

    private static Action0 getDialSupportAction(final PaywallResources config,
                                                final PaywallAssistListener listener) {
        return new Action0() {
            @Override
            public void call() {
                callSupport(config, listener);
            }
        };
    }

    /**
     * Mirrors sendSupportEmail for the phone link: a null number throws at click time. ACTION_DIAL
     * with a "tel:" URI, for example "tel:5551234" for the number "5551234", opens the dialer with
     * the number filled in rather than placing the call.
     */
    private static void callSupport(final PaywallResources config,
                                    PaywallAssistListener listener) {
        String phoneNumber = Preconditions.checkNotNull(config.getSupportPhone(),
                                          "Unable to call support without " + "a specific number");
        String phoneUri = "tel:" + phoneNumber;
        Intent dialIntent = new Intent(Intent.ACTION_DIAL);
        dialIntent.setData(Uri.parse(phoneUri));
        listener.callPhoneNumber(phoneNumber, dialIntent);
    }

    /**
     * Receives the built Intents so that the hosting screen, not this utility, starts the
     * activity.
     */
    public interface PaywallAssistListener {
        void sendEmail(String recepientAddress, String emailSubject, Intent emailIntent);

        void callPhoneNumber(String phoneNumber, Intent dialIntent);
    }
}
