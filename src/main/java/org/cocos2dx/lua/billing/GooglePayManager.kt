/*
 * Wraps the Play Billing client in one shared instance that sets up a connection, looks up in-app
 * products, starts purchases, reports owned purchases and consumes them, passing each outcome to
 * one OnGpPaySupportListener. init must run first: it stores the listener and builds the client,
 * which every later method reads. A normal run is init, then onSetupSuccess, then
 * queryPurchasesDetails or queryProductDetails, then launchBillingFlow with the returned
 * ProductDetails, then comsume once onPurchaseSuccess arrives. If the client is not ready, the
 * query methods only reconnect and return, so the caller must ask again after setup succeeds.
 */
package org.cocos2dx.lua.billing

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.common.collect.ImmutableList

/**
 * The shared instance keeps the Context given to init for the life of the process, which this lint
 * check would otherwise flag.
 */
@SuppressLint("StaticFieldLeak")
class GooglePayManager {

    companion object {
        /**
         * Created eagerly when the class loads; getInstance always returns this same object.
         */
        private val instance = GooglePayManager()

        @JvmStatic
        fun getInstance(): GooglePayManager {
            return instance
        }
    }

    private var mContext: Context? = null

    /**
     * Exposed as a plain field to Java callers; it stays null if Play services were missing at
     * init.
     */
    @JvmField
    var mBillingClient: BillingClient? = null

    private var mOnGpPaySupportListener: OnGpPaySupportListener? = null

    /**
     * Precondition for every other method here, since they dereference the listener or client with
     * !!.
     */
    fun init(
        context: Context,
        onGpPaySupportListener: OnGpPaySupportListener
    ) {

        mContext = context
        mOnGpPaySupportListener = onGpPaySupportListener
        if (isGooglePlayServicesAvailable(context)) {
            // Purchase results from launchBillingFlow come back through
            // MyPurchasesUpdatedListener, not through a return value.
            mBillingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases().setListener(
                    MyPurchasesUpdatedListener()
                ).build()
            startConnection()
        } else {
            mOnGpPaySupportListener!!.onSetupError()
        }
    }

    private fun startConnection() {
        if (mBillingClient != null) {
            mBillingClient!!.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    // Only an OK setup reaches onSetupSuccess; any other code goes to the retry
                    // loop without notifying the listener.
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        if (mOnGpPaySupportListener != null) {
                            mOnGpPaySupportListener!!.onSetupSuccess()
                        }
                    } else {
                        retryBillingServiceConnection()
                    }
                }

                override fun onBillingServiceDisconnected() {
                    retryBillingServiceConnection()
                }

            })
        } else {
            mOnGpPaySupportListener!!.onSetupError()
        }
    }

    fun queryPurchasesDetails() {
        if (mBillingClient == null) {
            mOnGpPaySupportListener!!.onSetupError()
            return
        }
        // While not ready, no query is sent and no callback fires for this call; the request must
        // be repeated after onSetupSuccess.
        if (!mBillingClient!!.isReady) {
            startConnection()
        } else {
            mBillingClient!!.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP)
                    .build(), object : PurchasesResponseListener {
                    override fun onQueryPurchasesResponse(
                        billingResult: BillingResult,
                        purchases: MutableList<Purchase>
                    ) {
                        // Keeps only completed purchases, so a list holding one PENDING and one
                        // PURCHASED item yields a one-item list.
                        val purchased = purchases.filter {
                            it.purchaseState == Purchase.PurchaseState.PURCHASED
                        }
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchased.isNotEmpty()) {
                            mOnGpPaySupportListener!!.onQueryPurchaseSuccess(billingResult, purchased)
                        } else {
                            // Reached both on an error code and on an OK result with nothing
                            // purchased, so the listener cannot tell these apart.
                            mOnGpPaySupportListener!!.onContinuePurchase()
                        }
                    }

                })
        }
    }

    public fun queryProductDetails(productId: String) {
        if (mBillingClient == null) {
            mOnGpPaySupportListener!!.onSetupError()
            return
        }
        if (!mBillingClient!!.isReady) {
            startConnection()
        } else {
            val productDetailsSupport =
                mBillingClient!!.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS)
            // Product details lookup needs this feature; if it is unsupported, the unsupported
            // code goes to onQueryProductFail and no query is sent.
            if (productDetailsSupport.responseCode != BillingClient.BillingResponseCode.OK) {
                mOnGpPaySupportListener!!.onQueryProductFail(productDetailsSupport.responseCode)
                return
            }
            // Asks for exactly one in-app product, the given id.
            val queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                    .setProductList(
                        ImmutableList.of<QueryProductDetailsParams.Product>(
                            QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build()
                        )
                    )
                    .build()

            mBillingClient!!.queryProductDetailsAsync(
                queryProductDetailsParams,
                object : ProductDetailsResponseListener {
                    override fun onProductDetailsResponse(
                        billingResult: BillingResult,
                        productDetailsList: MutableList<ProductDetails>
                    ) {
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && productDetailsList.size > 0) {
                            // Only the first entry is passed on, which matches the single product
                            // requested.
                            mOnGpPaySupportListener!!.onQueryProductSuccess(productDetailsList[0])
                        } else {
                            mOnGpPaySupportListener!!.onQueryProductFail(billingResult.responseCode)
                        }
                    }
                }
            )
        }
    }

    public fun launchBillingFlow(activity: Activity, productDetails: ProductDetails) {
        if (mBillingClient == null) {
            mOnGpPaySupportListener!!.onSetupError()
            return
        }

        val productDetailsParamsList: ImmutableList<BillingFlowParams.ProductDetailsParams> =
            ImmutableList.of(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                    .setProductDetails(productDetails)
                    .build()
            )
        val billingFlowParams: BillingFlowParams =
            BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList)
                .build()
        // The outcome arrives later in onPurchasesUpdated.
        mBillingClient!!.launchBillingFlow(activity, billingFlowParams)
    }

    private inner class MyPurchasesUpdatedListener : PurchasesUpdatedListener {
        override fun onPurchasesUpdated(
            billingResult: BillingResult,
            list: MutableList<Purchase>?
        ) {
            // Picks the first completed purchase; a null list or one with only pending items gives
            // null.
            val purchase = list?.firstOrNull {
                it.purchaseState == Purchase.PurchaseState.PURCHASED
            }
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
                && purchase != null
            ) {
                if (mOnGpPaySupportListener != null) {
                    mOnGpPaySupportListener!!.onPurchaseSuccess(purchase)
                }
            } else {
                // With an OK code but no completed purchase, onPurchaseFail receives OK itself.
                mOnGpPaySupportListener!!.onPurchaseFail(billingResult.responseCode)
            }
        }
    }

    /**
     * Consumes by purchase token so the product can be bought again; needs a built client, and the
     * only result is a log line on OK, with no listener callback.
     */
    public fun comsume(purchase: Purchase) {
        val consumeParams: ConsumeParams =
            ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build()
        val listener =
            ConsumeResponseListener { billingResult, purchaseToken ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.i("xxx","onConsumeResponse: is ok")
                }
            }

        mBillingClient!!.consumeAsync(consumeParams, listener)
    }

    /*
    Tries to reconnect to the billing service a limited number of times.
     */
    fun retryBillingServiceConnection() {
        // The loop keeps calling startConnection while tries is at most 3 and no success has been
        // seen; tries starts at 1 and rises on a non-OK setup, a disconnect or a thrown exception.
        val MAX_RETRY_ATTEMPT = 3
        var isConnectionEstablished = false
        var tries = 1
        do {
            try {
                mBillingClient!!.startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(billingResult: BillingResult) {

                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            // Success here only ends the loop; it does not call onSetupSuccess.
                            isConnectionEstablished = true
                        } else {
                            tries++
                        }
                    }

                    override fun onBillingServiceDisconnected() {
                        tries++
                    }

                })
            } catch (e: Exception) {
                tries++
            }

        } while (tries <= MAX_RETRY_ATTEMPT && !isConnectionEstablished)
    }

    fun isGooglePlayServicesAvailable(context: Context): Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        // True only when Play services report SUCCESS for this context.
        return googleApiAvailability != null && googleApiAvailability.isGooglePlayServicesAvailable(
            context
        ) == ConnectionResult.SUCCESS
    }

    public fun isReady(): Boolean {
        // Needs a client built by init.
        return mBillingClient!!.isReady
    }

    /**
     * Callbacks sent by the manager: setup success from startConnection, setup error when there is
     * no client, purchase results from onPurchasesUpdated, query results from the two query
     * methods, and onContinuePurchase when no completed purchase is owned.
     */
    public interface OnGpPaySupportListener {
        fun onSetupSuccess()

        fun onSetupError()

        fun onPurchaseSuccess(purchase: Purchase)

        fun onPurchaseFail(responseCode: Int)

        fun onQueryPurchaseSuccess(
            billingResult: BillingResult,
            list: List<Purchase>
        )

        fun onQueryProductSuccess(productDetails: ProductDetails)

        fun onQueryProductFail(responseCode: Int)

        fun onContinuePurchase()
    }
}
