/*
 * Declares the Retrofit contract for the backend calls the retailer app makes: sign-in and PIN
 * recovery, store orders and B2B restock orders, riders, khata ledgers, offers, wholesalers and
 * rider settlement. Retrofit turns each suspend method into an HTTP request whose relative path is
 * resolved against the base URL set in RetailerNetworkModule, whose interceptor then rewrites the
 * host and attaches the token. Each method returns Response<T> instead of throwing on HTTP error
 * codes, so callers must check isSuccessful and read the body or error body themselves; only
 * transport failures surface as exceptions.
 */
package com.prileno.retailer.data.api

import com.prileno.retailer.data.model.AddKhataEntryRequest
import com.prileno.retailer.data.model.AddKhataEntryResponse
import com.prileno.retailer.data.model.AddWholesalerRequest
import com.prileno.retailer.data.model.AddWholesalerResponse
import com.prileno.retailer.data.model.AdjustItemRequest
import com.prileno.retailer.data.model.AppendItemsRequest
import com.prileno.retailer.data.model.B2BAppendLinesRequest
import com.prileno.retailer.data.model.B2BEditLineRequest
import com.prileno.retailer.data.model.B2BKhataConfirmRequest
import com.prileno.retailer.data.model.B2BKhataPendingResponse
import com.prileno.retailer.data.model.B2BKhataRepaymentRequest
import com.prileno.retailer.data.model.B2BPreviewDeductionRequest
import com.prileno.retailer.data.model.B2BPreviewDeductionResponse
import com.prileno.retailer.data.model.ChangePinRequest
import com.prileno.retailer.data.model.CloneOfferRequest
import com.prileno.retailer.data.model.CreateOfferRequest
import com.prileno.retailer.data.model.CreateOrderRequest
import com.prileno.retailer.data.model.CreateOrderResponse
import com.prileno.retailer.data.model.DeliverB2BOrderRequest
import com.prileno.retailer.data.model.GenerateRecoveryCodeRequest
import com.prileno.retailer.data.model.GenerateRecoveryCodeResponse
import com.prileno.retailer.data.model.GenericRetailerResponse
import com.prileno.retailer.data.model.KhataLedgerResponse
import com.prileno.retailer.data.model.KhataOverrideActionRequest
import com.prileno.retailer.data.model.KhataOverrideActionResponse
import com.prileno.retailer.data.model.KhataPartiesResponse
import com.prileno.retailer.data.model.KhataSummaryResponse
import com.prileno.retailer.data.model.LoginRetailerRequest
import com.prileno.retailer.data.model.OfferPackagesResponse
import com.prileno.retailer.data.model.OfferSubscriptionStatusResponse
import com.prileno.retailer.data.model.OffersResponse
import com.prileno.retailer.data.model.OrderDetailResponse
import com.prileno.retailer.data.model.OrdersListResponse
import com.prileno.retailer.data.model.PackOrderRequest
import com.prileno.retailer.data.model.PackOrderResponse
import com.prileno.retailer.data.model.RecoverInitRequest
import com.prileno.retailer.data.model.RecoverInitResponse
import com.prileno.retailer.data.model.RecoverVerifyRequest
import com.prileno.retailer.data.model.RegisterRetailerRequest
import com.prileno.retailer.data.model.RetailerAuthResponse
import com.prileno.retailer.data.model.RiderSettlementCloseResponse
import com.prileno.retailer.data.model.RiderSettlementResponse
import com.prileno.retailer.data.model.StaffLoginRequest
import com.prileno.retailer.data.model.StoreRiderMutationResponse
import com.prileno.retailer.data.model.StoreRidersResponse
import com.prileno.retailer.data.model.SubscribePackageRequest
import com.prileno.retailer.data.model.SubscribePackageResponse
import com.prileno.retailer.data.model.SuggestSubstituteRequest
import com.prileno.retailer.data.model.SyncStoreRidersRequest
import com.prileno.retailer.data.model.UpdateKhataLimitRequest
import com.prileno.retailer.data.model.UpdateOrderStatusRequest
import com.prileno.retailer.data.model.UpdateProfileRequest
import com.prileno.retailer.data.model.UpsertStoreRiderRequest
import com.prileno.retailer.data.model.VerifyPickupRequest
import com.prileno.retailer.data.model.WebLoginCodeResponse
import com.prileno.retailer.data.model.WholesalersResponse

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Paths have no leading slash, so Retrofit appends them to the base URL's path instead of
 * replacing it.
 */
interface RetailerApiService {
    /**
     * All three sign-in calls parse into RetailerAuthResponse, so owner login, registration and
     * staff login yield the same body shape.
     */
    @POST("api/auth/login")
    suspend fun loginRetailer(@Body request: LoginRetailerRequest): Response<RetailerAuthResponse>

    @POST("api/auth/register")
    suspend fun registerRetailer(@Body request: RegisterRetailerRequest): Response<RetailerAuthResponse>

    @POST("api/auth/staff-login")
    suspend fun loginStaff(@Body request: StaffLoginRequest): Response<RetailerAuthResponse>

    @GET("api/orders")
    suspend fun getStoreOrders(@Query("status") status: String? = null): Response<OrdersListResponse>

    /** Outgoing restock orders for this store. */
    @GET("api/orders")
    suspend fun getOutgoingRestockOrders(@Query("view") view: String = "outgoing"): Response<OrdersListResponse>

    @GET("api/retailer/riders")
    suspend fun getStoreRiders(): Response<StoreRidersResponse>

    /**
     * Shares its path with getStoreRiders and upsertStoreRider; only the HTTP verb (GET, PUT,
     * POST) tells the server which action is meant, so changing a verb changes the operation.
     */
    @PUT("api/retailer/riders")
    suspend fun syncStoreRiders(@Body request: SyncStoreRidersRequest): Response<StoreRiderMutationResponse>

    /**
     * The phone string becomes a path segment, and Retrofit URL-encodes it, so characters such as
     * spaces are escaped.
     */
    @DELETE("api/retailer/riders/{phone}")
    suspend fun deleteStoreRider(@Path("phone") phone: String): Response<StoreRiderMutationResponse>

    @POST("api/retailer/riders")
    suspend fun upsertStoreRider(@Body request: UpsertStoreRiderRequest): Response<StoreRiderMutationResponse>

    /**
     * Same optional status filter as getStoreOrders, but on the B2B collection; both lists parse
     * into OrdersListResponse.
     */
    @GET("api/b2b/orders")
    suspend fun getB2BOrders(@Query("status") status: String? = null): Response<OrdersListResponse>

    /**
     * Store and B2B orders have separate detail endpoints that both parse into
     * OrderDetailResponse; the endpoint chosen decides which collection the id is looked up in.
     */
    @GET("api/b2b/orders/{id}")
    suspend fun getB2BOrderDetail(@Path("id") id: Int): Response<OrderDetailResponse>

    @GET("api/orders/{id}")
    suspend fun getOrderDetail(@Path("id") id: Int): Response<OrderDetailResponse>

    @PATCH("api/orders/{id}/status")
    suspend fun updateOrderStatus(
        @Path("id") id: Int,
        @Body request: UpdateOrderStatusRequest,
    ): Response<GenericRetailerResponse>

    /**
     * Store orders are packed with POST, while packB2BOrder below uses PATCH on the B2B path,
     * though both take PackOrderRequest and return PackOrderResponse.
     */
    @POST("api/orders/{id}/pack")
    suspend fun packOrder(
        @Path("id") id: Int,
        @Body request: PackOrderRequest,
    ): Response<PackOrderResponse>

    @PATCH("api/b2b/orders/{id}/pack")
    suspend fun packB2BOrder(
        @Path("id") id: Int,
        @Body request: PackOrderRequest,
    ): Response<PackOrderResponse>

    /**
     * Edits and deletes address a single line by order id plus item id.
     */
    @PATCH("api/b2b/orders/{id}/items/{itemId}")
    suspend fun editB2BLine(
        @Path("id") id: Int,
        @Path("itemId") itemId: Int,
        @Body request: B2BEditLineRequest,
    ): Response<GenericRetailerResponse>

    @DELETE("api/b2b/orders/{id}/items/{itemId}")
    suspend fun deleteB2BLine(
        @Path("id") id: Int,
        @Path("itemId") itemId: Int,
    ): Response<GenericRetailerResponse>

    /**
     * Unlike the other line edits, the reply parses as OrderDetailResponse, so the caller receives
     * an order body and not a generic result.
     */
    @POST("api/b2b/orders/{id}/items")
    suspend fun appendB2BLines(
        @Path("id") id: Int,
        @Body request: B2BAppendLinesRequest,
    ): Response<OrderDetailResponse>

    /**
     * With the default empty map, Gson serializes the body as {}, so the POST still carries a JSON
     * object; callers may pass string fields instead.
     */
    @POST("api/b2b/orders/{id}/dispatch")
    suspend fun dispatchB2BOrder(
        @Path("id") id: Int,
        @Body request: Map<String, String> = emptyMap(),
    ): Response<GenericRetailerResponse>

    /**
     * Same empty-object default body as dispatchB2BOrder.
     */
    @POST("api/b2b/orders/{id}/reject")
    suspend fun rejectB2BOrder(
        @Path("id") id: Int,
        @Body request: Map<String, String> = emptyMap(),
    ): Response<GenericRetailerResponse>

    /**
     * Delivery and its verification share DeliverB2BOrderRequest but differ in verb and path:
     * PATCH on deliver versus POST on verify-delivery.
     */
    @PATCH("api/b2b/orders/{id}/deliver")
    suspend fun deliverB2BOrder(
        @Path("id") id: Int,
        @Body request: DeliverB2BOrderRequest,
    ): Response<GenericRetailerResponse>

    @POST("api/b2b/orders/{id}/verify-delivery")
    suspend fun verifyB2BDelivery(
        @Path("id") id: Int,
        @Body request: DeliverB2BOrderRequest,
    ): Response<GenericRetailerResponse>

    /**
     * Substitutes are suggested per line of a store order, addressed by order id and item id.
     */
    @POST("api/orders/{id}/items/{itemId}/substitute")
    suspend fun suggestSubstitute(
        @Path("id") id: Int,
        @Path("itemId") itemId: Int,
        @Body request: SuggestSubstituteRequest,
    ): Response<GenericRetailerResponse>

    /**
     * Uses POST so that B2BPreviewDeductionRequest travels as a body; the reply has its own type
     * and not the generic response.
     */
    @POST("api/b2b/orders/{id}/preview-deduction")
    suspend fun previewB2BDeduction(
        @Path("id") id: Int,
        @Body request: B2BPreviewDeductionRequest,
    ): Response<B2BPreviewDeductionResponse>

    /**
     * Restock orders are created on the B2B collection and parse into CreateOrderResponse.
     */
    @POST("api/b2b/orders")
    suspend fun createRestockOrder(@Body request: CreateOrderRequest): Response<CreateOrderResponse>

    /**
     * Same empty-object default body as dispatchB2BOrder.
     */
    @POST("api/b2b/orders/{id}/cancel")
    suspend fun cancelB2BOrder(
        @Path("id") id: Int,
        @Body request: Map<String, String> = emptyMap(),
    ): Response<GenericRetailerResponse>

    @GET("api/khata/summary")
    suspend fun getKhataSummary(): Response<KhataSummaryResponse>

    /**
     * As with the order filters, a null type is omitted and no type filter is sent.
     */
    @GET("api/khata/parties")
    suspend fun getKhataParties(@Query("type") type: String? = null): Response<KhataPartiesResponse>

    @GET("api/khata/ledger/{partyId}")
    suspend fun getKhataLedger(@Path("partyId") partyId: Int): Response<KhataLedgerResponse>

    @POST("api/khata/entry")
    suspend fun addKhataEntry(@Body request: AddKhataEntryRequest): Response<AddKhataEntryResponse>

    @PATCH("api/khata/limit/{partyId}")
    suspend fun updateKhataLimit(
        @Path("partyId") partyId: Int,
        @Body request: UpdateKhataLimitRequest,
    ): Response<GenericRetailerResponse>

    /**
     * Keyed by an order id in the path, unlike the other khata calls, which use a party id or
     * none.
     */
    @POST("api/retailer/khata-override/{orderId}")
    suspend fun respondKhataOverride(
        @Path("orderId") orderId: Int,
        @Body request: KhataOverrideActionRequest,
    ): Response<KhataOverrideActionResponse>

    @GET("api/b2b/khata/pending")
    suspend fun getB2BKhataPending(): Response<B2BKhataPendingResponse>

    /**
     * Confirming and recording a B2B repayment are separate POSTs with their own request types,
     * beside the pending list under api/b2b/khata.
     */
    @POST("api/b2b/khata/confirm")
    suspend fun confirmB2BKhataRepayment(@Body request: B2BKhataConfirmRequest): Response<GenericRetailerResponse>

    @POST("api/b2b/khata/repayment")
    suspend fun recordB2BKhataRepayment(@Body request: B2BKhataRepaymentRequest): Response<GenericRetailerResponse>

    @GET("api/retailer/offer-subscription")
    suspend fun getOfferSubscriptionStatus(): Response<OfferSubscriptionStatusResponse>

    @GET("api/offer-packages")
    suspend fun getOfferPackages(): Response<OfferPackagesResponse>

    @POST("api/retailer/offer-subscription/subscribe")
    suspend fun subscribeOfferPackage(@Body request: SubscribePackageRequest): Response<SubscribePackageResponse>

    @GET("api/retailer/rider-settlement")
    suspend fun getRiderSettlement(): Response<RiderSettlementResponse>

    @POST("api/retailer/rider-settlement/close")
    suspend fun closeRiderSettlement(): Response<RiderSettlementCloseResponse>

    @GET("api/wholesalers")
    suspend fun getWholesalers(): Response<WholesalersResponse>

    /**
     * storeId is a non-null Int, so store_id is always present in the query.
     */
    @GET("api/offers")
    suspend fun getStoreOffers(@Query("store_id") storeId: Int): Response<OffersResponse>

    @POST("api/wholesalers")
    suspend fun addWholesaler(@Body request: AddWholesalerRequest): Response<AddWholesalerResponse>

    /**
     * Carries no body and no target state; the call names only the offer to toggle.
     */
    @PATCH("api/offers/{id}/toggle")
    suspend fun toggleOffer(@Path("id") id: Int): Response<GenericRetailerResponse>

    @POST("api/offers")
    suspend fun createOffer(@Body request: CreateOfferRequest): Response<GenericRetailerResponse>

    /**
     * The offer to clone is named by id in the path, and CloneOfferRequest goes in the body.
     */
    @POST("api/offers/{id}/clone")
    suspend fun cloneOffer(
        @Path("id") id: Int,
        @Body request: CloneOfferRequest,
    ): Response<GenericRetailerResponse>

    /**
     * adjustItem and addMerchantItems act on store orders under api/orders, next to the B2B line
     * edits under api/b2b/orders.
     */
    @PATCH("api/orders/{id}/items/{itemId}/adjust")
    suspend fun adjustItem(
        @Path("id") id: Int,
        @Path("itemId") itemId: Int,
        @Body request: AdjustItemRequest,
    ): Response<GenericRetailerResponse>

    @POST("api/orders/{id}/merchant-items")
    suspend fun addMerchantItems(
        @Path("id") id: Int,
        @Body body: AppendItemsRequest,
    ): Response<GenericRetailerResponse>

    @POST("api/auth/change-pin")
    suspend fun changePin(@Body request: ChangePinRequest): Response<GenericRetailerResponse>

    /**
     * Generating a recovery code, starting recovery and verifying it are three separate calls;
     * only init returns a dedicated response type.
     */
    @POST("api/auth/recovery-code/generate")
    suspend fun generateRecoveryCode(@Body request: GenerateRecoveryCodeRequest): Response<GenerateRecoveryCodeResponse>

    @POST("api/auth/recover-pin/init")
    suspend fun recoverInit(@Body request: RecoverInitRequest): Response<RecoverInitResponse>

    @POST("api/auth/recover-pin/verify")
    suspend fun recoverVerify(@Body request: RecoverVerifyRequest): Response<GenericRetailerResponse>

    @PATCH("api/auth/profile")
    suspend fun updateProfile(@Body request: UpdateProfileRequest): Response<GenericRetailerResponse>

    @GET("api/retailer/web-login-code")
    suspend fun getWebLoginCode(): Response<WebLoginCodeResponse>

    /**
     * In this interface, pickup verification exists only for store orders; B2B orders use
     * verifyB2BDelivery.
     */
    @POST("api/orders/{id}/verify-pickup")
    suspend fun verifyPickup(
        @Path("id") id: Int,
        @Body request: VerifyPickupRequest,
    ): Response<GenericRetailerResponse>
}
