// Stand-in for the Localytics analytics SDK (com.localytics.android, not served by any registry): no-op.
package com.localytics.android;

public final class Localytics {
    public static void setCustomerId(String customerId) {
    }
}
