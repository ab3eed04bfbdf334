package com.peltatix.magickeyboard2.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.peltatix.magickeyboard2.billing.util.IabHelper;
import com.peltatix.magickeyboard2.billing.util.IabResult;
import com.peltatix.magickeyboard2.billing.util.Purchase;

/**
 * The app's wrapper around the billing client: knows whether the theme designer is bought.
 */
public class BillingHelper {

	private static final String THEME_DESIGNER = "theme_designer";

	private static boolean themeDesignerPurchased;

	private final IabHelper helper;

	public BillingHelper(Context context) {
		helper = new IabHelper(context);
		themeDesignerPurchased = helper.isOwned(THEME_DESIGNER);
	}

	public static boolean isProBuild() {
		// The flavour is compiled in, as in KeyboardLocales: this is the free build.
		return "free".equals("pro");
	}

	public static boolean isThemeDesignerPurchased() {
		return themeDesignerPurchased;
	}

	public void purchase(Activity activity, final String sku, int requestCode, final IabHelper.OnIabPurchaseFinishedListener listener) {
		helper.launchPurchaseFlow(activity, sku, requestCode, new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase info) {
				// 7: item already owned
				if (THEME_DESIGNER.equals(sku) && (result.isSuccess() || result.getResponse() == 7)) {
					themeDesignerPurchased = true;
				}
				listener.onIabPurchaseFinished(result, info);
			}
		});
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return helper.handleActivityResult(requestCode, resultCode, data);
	}
}
