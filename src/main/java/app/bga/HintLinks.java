/*
 * Connects a help hint to a TextView: one numeric code picks a help URL template, which is filled
 * with the current UI language, and another code picks localized link text. applyHintLink
 * underlines the text and opens the URL in a viewer activity on click. The view is hidden in
 * offline mode or when localizing fails. bindHintLink first finds the view in a container by its
 * resource id.
 */
package app.bga;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.mivilin.ignitionpro.android.R;

import java.util.HashMap;
import java.util.Map;

import app.controller.MainController;
import app.errors.AppInfo;
import app.messages.LocalizationHelper;
import com.mivilin.ignition.android.util.FileLogger;

public class HintLinks {
	private static FileLogger.TagLogger log = FileLogger.createTagLogger("HintLinks");
	// Map hint codes to actual help links
	// %LANG% in a link is replaced by the current language in getHintUrl()
	private static final Map<Integer, String> hintUrls = new HashMap<Integer, String>();
	static {
		hintUrls.put(83, "https://help.vendor.example/welcome/Webhelp/%LANG%/Pro/Product/t_host_preferences_personalpw.html");
		hintUrls.put(494, "https://help.vendor.example/welcome/Webhelp/%LANG%/Pro/Product/c_common_AboutAuthentication.html");
		hintUrls.put(389, "https://help.vendor.example/welcome/Webhelp/%LANG%/Pro/Product/t_common_Troubleshooting_ip.html");
        hintUrls.put(438, "https://help.vendor.example/welcome/Webhelp/%LANG%/Pro/Product/c_common_AboutAuthentication.html");
		hintUrls.put(355, "https://help.vendor.example/welcome/Webhelp/%LANG%/Pro/Product/c_common_troubleshooting_connect.html");
        hintUrls.put(183, "https://help.vendor.example/welcome/Webhelp/%LANG%/Pro/Product/t_App_iP_Timeout.html");
	}

	/**
	 * Does nothing if the container has no TextView with the hint link id.
	 */
	public static void bindHintLink(int hintString, int topic, View container) {
		View view = container.findViewById(R.id.hintlink);
		if (view != null && (view instanceof TextView)) {
			applyHintLink(hintString, topic, (TextView)view);
		}
	}

	/**
	 * Only code 0 has text; any other code gives an empty string, which is still shown as an empty
	 * underlined link.
	 */
	public static String getHintText(int hintText) {
		LocalizationHelper str = MainController.getInstance().getLocalizationHandler();
		String text = "";
		switch (hintText) {
			case 0:
				text = str.getMessage(486);
				break;
		}
		return text;
	}

	/**
	 * Returns null in offline mode or for an unknown code. Otherwise the upper-cased language code
	 * fills the template, so "de" gives ".../DE/...".
	 */
	public static String getHintUrl(int hintUrls) {
		String url = null;
		if ( ! AppInfo.isOfflineMode()) {
			LocalizationHelper str = MainController.getInstance().getLocalizationHandler();
			url = HintLinks.hintUrls.get(hintUrls);
			if (url != null)
				url = url.replace("%LANG%", str.getLanguage().toUpperCase());
		}
		return url;
	}

	public static void applyHintLink(int hintUrls, int hintText, TextView view) {
		// Bind the hidden hint link
		boolean offline = AppInfo.isOfflineMode();
		boolean showHintLink = true;
		// Don't show any hint buttons, if we're in offline mode
		if (!offline) {
			try {
				LocalizationHelper str = MainController.getInstance().getLocalizationHandler();
				final String url = getHintUrl(hintUrls);
				String text = getHintText(hintText);
				
				SpannableString content = new SpannableString(text);
				content.setSpan(new UnderlineSpan(), 0, text.length(), 0);
				view.setText(content);

				view.setClickable(true);
				// The click opens the URL with ACTION_VIEW from the view's context; any failure,
				// such as no matching activity, is only logged.
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							Context c = v.getContext();
							c.startActivity(intent);
						} catch (Exception e) {
							log.error("Cannot open hint link: " + url, FileLogger.ZONE_X);
						}
					}
				});
			} catch (Exception e) {
				// Something went wrong in localizing the hint url/text, so don't show it
				showHintLink = false;
			}
		} else
			showHintLink = false;
		// Visibility is set last, so it reflects both the offline check and any failure while
		// binding.
		if (view != null)
			view.setVisibility(showHintLink ? View.VISIBLE : View.GONE);
	}
}
