/*
 * Wraps the Play Billing Library around the single in-app product whose SKU is passed to the
 * constructor. startConnection must run first. It builds the client, registers this object as the
 * purchase listener and, once setup succeeds, marks the manager connected and checks for existing
 * purchases. launchPurchaseFlow looks up the SKU and opens the purchase screen, and the outcome
 * arrives later in onPurchasesUpdated. New and earlier purchases both pass through
 * handlePurchase2, which acknowledges them where needed and reports unlock or error to the
 * PurchaseCallback.
 */
package app.billing

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.util.Log
import android.widget.Toast

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

/**
 * The constructor only stores its arguments and opens no connection. myCtx must be an Activity,
 * because launchPurchaseFlow casts it to one before launching the flow, and it also hosts the
 * alert dialogs.
 */
class BillingManager(myInterface: PurchaseCallback, myCtx: Context, skuPara: String) : PurchasesUpdatedListener {
    private val listener: PurchaseCallback = myInterface
    private val context: Context = myCtx
    /**
     * This flag is written only through setConnected from the setup and disconnect callbacks.
     * While it is false, launchPurchaseFlow shows a toast and verifyPreviousPurchases returns
     * without querying.
     */
    private var connected: Boolean = false
    /**
     * This is assigned only in startConnection, so every method that reads it requires
     * startConnection to have been called first.
     */
    private lateinit var billingClient: BillingClient
    private var sku:String = ""

    init {
        sku = skuPara
    }


    /**
     * Only the one configured SKU is queried. The result is not returned here: the billing client
     * later delivers the purchase outcome to onPurchasesUpdated.
     */
    fun launchPurchaseFlow() {
        if(!connected) {
            Toast.makeText(context, "Looks like Google Billing is not supported on your device.", Toast.LENGTH_SHORT).show()
            return
        }

        val inappSkuArray = ArrayList<String>()
        val params = SkuDetailsParams.newBuilder()
        inappSkuArray.add(sku)
        params.setSkusList(inappSkuArray).setType(BillingClient.SkuType.INAPP)

        billingClient.querySkuDetailsAsync(params.build(), object : SkuDetailsResponseListener {
            override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
                // An OK code with a null list goes to the error branch. An OK code with an empty
                // list launches nothing and reports nothing.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    for (skuDetails in skuDetailsList) {
                        val sku: String = skuDetails.sku
                        // Only the entry whose SKU equals the configured one starts the flow, so
                        // any other entries are skipped.
                        if (getSku(this@BillingManager) == sku) {
                            val flowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetails)
                                    .build()
                            getBillingClient(this@BillingManager)!!.launchBillingFlow(getContext(this@BillingManager) as Activity, flowParams)
                        }
                    }//for
                }
                else {
                    Log.e("BILLING_LIBRARY_FAILED", "startPurchase-querySkuDetailsAsync-onSkuDetailsResponse(ResponseCode):"+billingResult.responseCode)
                    listener.onBillingError()
                }
            }//onSkuDetailsResponse
        })
    }

    /**
     * The billing client calls this because startConnection registered this object with
     * setListener. ITEM_ALREADY_OWNED unlocks directly, without acknowledging anything. Every
     * other non-OK code, including a user cancel, reports onBillingError.
     */
    @Suppress("UNUSED_PARAMETER")
    override fun onPurchasesUpdated(billingResult: BillingResult, list: List<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && list != null) {
            for (purchase in list) {
                handlePurchase2(purchase)
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            showAlert("Application upgraded to premium version!")
            listener.onPremiumUnlocked()
        } else {
            Log.e("BILLING_LIBRARY_FAILED", "onPurchasesUpdated(ResponseCode):" + billingResult.responseCode)
            listener.onBillingError()
        }
    }

    /**
     * The connection is closed only if the client reports that it is ready.
     */
    fun endConnection() {
        if ( billingClient != null && billingClient.isReady ) {
            billingClient.endConnection()
        }
    }//destroy

    fun getListener(): PurchaseCallback {
        return listener
    }

    /**
     * Each call builds a new client that replaces the previous one. Setup is asynchronous, so
     * connected stays false until onBillingSetupFinished runs.
     */
    fun startConnection() {
        billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if ( billingResult.responseCode == BillingClient.BillingResponseCode.OK ) {
                    setConnected(true)
                    // setConnected(true) must come first: verifyPreviousPurchases returns early
                    // while connected is false, so reversing the two calls would skip the purchase
                    // check.
                    onBillingReady(this@BillingManager)
                } else {
                    setConnected(false)
                    listener.onBillingError()
                    Log.e("BILLING_LIBRARY_FAILED", "onBillingSetupFinished(ResponseCode):" + billingResult.responseCode)
                }
            }

            // Nothing here reconnects. After a disconnect, billing stays unavailable until
            // startConnection is called again.
            override fun onBillingServiceDisconnected() {
                setConnected(false)
                listener.onBillingError()
                Log.e("BILLING_LIBRARY_FAILED", "onBillingServiceDisconnected")
            }
        })
    }//startConnection

    fun setConnected(c: Boolean) {
        connected = c
    }

    /**
     * The dialog cannot be cancelled and has a single OK button whose null listener simply
     * dismisses it.
     */
    private fun showAlert(msg: String) {
        val alertDlg = AlertDialog.Builder(context)
        alertDlg.setMessage(msg)
        alertDlg.setNeutralButton("OK", null)
        alertDlg.setCancelable(false)
        alertDlg.create().show()
    }

    /**
     * This helper and the ones below take the instance explicitly. The anonymous listeners pass
     * this@BillingManager, so each call resolves to the enclosing manager's fields.
     */
    private fun getBillingClient(i: BillingManager):BillingClient {
        return i.billingClient
    }

    private fun getContext(i: BillingManager):Context {
        return i.context
    }

    private fun getSku(i: BillingManager):String {
        return i.sku
    }

    private fun processPurchase(i: BillingManager, purchase: Purchase) {
        i.handlePurchase2(purchase)
    }

    private fun onBillingReady(i: BillingManager) {
        i.verifyPreviousPurchases()
    }

    /**
     * Only the PURCHASED state unlocks, so a pending or unspecified purchase reports
     * onBillingError. An unacknowledged purchase unlocks only after its token is acknowledged with
     * an OK response. An already acknowledged purchase unlocks immediately.
     */
    private fun handlePurchase2(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                billingClient.acknowledgePurchase(
                        acknowledgePurchaseParams,
                        object : AcknowledgePurchaseResponseListener {
                            override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
                                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                    showAlert("Thank you for upgrading to Premium Version!")
                                    listener.onPremiumUnlocked()
                                } else {
                                    // Handle any other error codes.
                                    Log.e("BILLING_LIBRARY_FAILED", "acknowledgePurchase(ResponseCode):" + billingResult.responseCode)
                                    listener.onBillingError()
                                }//if
                            }//onAcknowledgePurchaseResponse
                        })
            } else {
                // Grant entitlement to the user on item purchase
                showAlert("Thank you for upgrading to Premium Version!")
                listener.onPremiumUnlocked()
            }//if
        } else {
            Log.e("BILLING_LIBRARY_FAILED", "handlePurchase(PurchaseState):" + purchase.purchaseState)
            listener.onBillingError()
        }
    }//handlePurchase2

    /**
     * Existing INAPP purchases go through the same handlePurchase2 path. An already acknowledged
     * purchase therefore shows the thank-you alert and calls onPremiumUnlocked each time setup
     * succeeds.
     */
    private fun verifyPreviousPurchases() {
        if ( !connected ) {
            return
        }

        billingClient.queryPurchasesAsync(
                BillingClient.SkuType.INAPP,
                object : PurchasesResponseListener {
                    override fun onQueryPurchasesResponse(billingResult:BillingResult, purchases:MutableList<Purchase>) {
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            // An empty result reports neither unlock nor error.
                            for (purchase in purchases) {
                                processPurchase(this@BillingManager, purchase)
                            }
                        } else {
                            Log.e("BILLING_LIBRARY_FAILED", "verifyPreviousPurchased-queryPurchases(ResponseCode):"+billingResult.responseCode)
                            listener.onBillingError()
                        }//if
                    }//onQueryPurchasesResponse
                })
    }//verifyPreviousPurchases
}//class
