// Stand-in for the in-app billing v3 helper's Purchase: used only as a type by the app.
package com.peltatix.magickeyboard2.billing.util;

public class Purchase {
}
