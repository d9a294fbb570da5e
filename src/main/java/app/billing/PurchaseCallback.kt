/*
 * Reports the outcome of a purchase: premium unlocked, or a billing error.
 */
package app.billing

interface PurchaseCallback {
    fun onPremiumUnlocked()
    fun onBillingError()
}
