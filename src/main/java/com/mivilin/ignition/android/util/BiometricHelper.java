/*
 * Shows a BiometricPrompt and reports its outcome once to a BiometricCallback. authenticate builds
 * a new prompt on each call. With a Cipher it uses strong biometrics and a CryptoObject; without
 * one it uses weak biometrics. The prompt's callbacks run on a shared single-thread executor, not
 * the main thread. The callback field is cleared before being invoked, and cancel clears it before
 * cancelling, so each request reports at most one result and a cancelled one reports none.
 */
package com.mivilin.ignition.android.util;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG;
import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK;

import android.content.Context;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

public class BiometricHelper {
	/**
	 * Shared by every instance, so all prompt results, and thus BiometricCallback methods, run on
	 * this one background thread.
	 */
	private static final Executor executor = Executors.newSingleThreadExecutor();

	private static FileLogger.TagLogger log = FileLogger.createTagLogger("BiometricHelper");
	private BiometricPrompt prompt;

	/**
	 * On error, onError and then onErrorCode are both called. onSuccess may receive null when no
	 * CryptoObject came back.
	 */
	public interface BiometricCallback {
		void onError(String s);
		void onErrorCode(int code);
		void onSuccess(Cipher cipher);
	}

	private BiometricCallback callback;

	public static boolean isHardwareSupported(Context context) {
		if (context == null) return false;
		// True for any status but no hardware, so a device with nothing enrolled still counts as
		// supported.
		return BiometricManager.from(context).canAuthenticate(BIOMETRIC_WEAK) != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
	}

	public static boolean isBiometricReady(Context context) {
		if (context == null) return false;
		// Strong, as the lock's key and the prompt with a cipher require (weak biometrics would
		// let the lock be turned on and then fail every prompt).
		int canAuth = BiometricManager.from(context).canAuthenticate(BIOMETRIC_STRONG);
		// Other statuses, such as hardware unavailable, still count as ready; only missing
		// hardware or no enrolment rules it out.
		return canAuth != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE && canAuth != BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED;
	}


	public BiometricHelper(BiometricCallback callback) {
		log.debug("#UL# New BiometricHelper created.", FileLogger.ZONE_T + FileLogger.ZONE_U);
		this.callback = callback;
	}

	public void cancel() {
		log.trace("#UL# cancel()", FileLogger.ZONE_T + FileLogger.ZONE_U);
		// Cleared before cancelling, so an error raised by cancelAuthentication finds no callback
		// to report to.
		callback = null;
		if(prompt != null) {
			prompt.cancelAuthentication();
			prompt = null;
		}
	}

	public void authenticate(FragmentActivity activity,
							 String title,
							 String description,
							 boolean allowFallback,
							 Cipher forAuth) {
		log.trace("#UL# startAuth()", FileLogger.ZONE_T + FileLogger.ZONE_U);

		prompt = new BiometricPrompt(activity, executor, new BiometricPrompt.AuthenticationCallback() {
			@Override
			public void onAuthenticationError(int errorCode, CharSequence errString) {
				super.onAuthenticationError(errorCode, errString);
				log.trace("#UL# onAuthenticateError("+errorCode+","+errString+")", FileLogger.ZONE_T + FileLogger.ZONE_U);

				if(callback != null) {
					BiometricCallback cb = callback;
					// Taken into a local and cleared first, so nothing reported later for this
					// prompt reaches it again.
					callback = null;
					cb.onError(errString.toString());
					cb.onErrorCode(errorCode);
				}
				prompt = null;
			}

			@Override
			public void onAuthenticationFailed() {
				// A rejected attempt: the prompt stays open for another try, and the callback is
				// not told.
				super.onAuthenticationFailed();
				log.trace("#UL# onAuthenticationFailed()", FileLogger.ZONE_T + FileLogger.ZONE_U);
			}

			@Override
			public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
				super.onAuthenticationSucceeded(result);
				log.trace("#UL# onAuthenticationSucceeded()", FileLogger.ZONE_T + FileLogger.ZONE_U);

				BiometricCallback cb = callback;
				if(cb != null) {
					BiometricPrompt.CryptoObject c = result.getCryptoObject();
					Cipher ciph = null;
					// With no CryptoObject, as for a weak prompt, onSuccess gets null.
					if(c != null) {
						ciph = c.getCipher();
					}
					callback = null;
					cb.onSuccess(ciph);
				}
				prompt = null;
			}
		});

		BiometricPrompt.PromptInfo.Builder builder =
				new BiometricPrompt.PromptInfo.Builder().setTitle(title);
		try {
			// The description text becomes the negative button label. The builder requires one
			// when device credentials are not allowed, and build throws without it.
			builder = builder.setNegativeButtonText(description);

			BiometricPrompt.PromptInfo pinfo;
			if(forAuth != null) {
				// a cipher can only be unlocked by strong biometrics
				builder = builder.setAllowedAuthenticators(BIOMETRIC_STRONG);
				pinfo = builder.build();
				prompt.authenticate(pinfo, new BiometricPrompt.CryptoObject(forAuth));
			} else {
				builder = builder.setAllowedAuthenticators(BIOMETRIC_WEAK);
				prompt.authenticate(pinfo = builder.build());
			}
		} catch (Exception ex) {
			// Any failure while building or starting the prompt is swallowed after the prompt is
			// cancelled.
			prompt.cancelAuthentication();
		}
	}
}
