/*
 * Wraps one in-app billing purchase, either parsed from the store's signed purchase JSON or built
 * locally before any purchase exists. The locally built form uses the item type, product id,
 * package name and developer payload. The raw fields live in the nested OriginalData, and the
 * getters read through it. Gson, limited to @Expose fields, both fills OriginalData and turns the
 * whole object back into JSON for toString.
 */
package jp.dorravel.lib.payment.v3;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseData {
	public static class OriginalData {
		final PurchaseData owner;

		@Expose private String packageName;
		@Expose String productId;
		@Expose private String developerPayload;
		@Expose String orderId;
		@Expose int purchaseState;
		@Expose private long purchaseTime;
		@Expose String purchaseToken;

		public OriginalData(final PurchaseData owner) {
			this.owner = owner;
			this.packageName = null;
			this.productId = null;
			this.developerPayload = null;
			this.orderId = null;
			// -1 marks that no purchase state has been received yet; getPurchaseState returns the
			// same value when data is null.
			this.purchaseState = -1;
			this.purchaseTime = System.currentTimeMillis();
			this.purchaseToken = null;
		}

		public OriginalData(final PurchaseData owner, final String packageName, final String productId, final String developerPayload) {
			this(owner);
			this.packageName = packageName;
			this.productId = productId;
			this.developerPayload = developerPayload;
			this.orderId = null;
			this.purchaseState = -1;
			this.purchaseTime = System.currentTimeMillis();
			this.purchaseToken = null;
		}

	}

	@Expose private OriginalData data;

	@Expose private String itemType;
	@Expose private String originalJson;
	@Expose private String signature;

	public PurchaseData(final String itemType, final String originalJson, final String signature) throws JSONException {
		this.itemType = itemType;
		this.originalJson = originalJson;
		this.signature = signature;

		// Parsed only to fail fast: malformed JSON throws JSONException here before Gson reads the
		// same text.
		new JSONObject(this.originalJson);
		this.data = this.getGsonBuilder().create().fromJson(originalJson, OriginalData.class);
	}

	/**
	 * The arguments come in a different order from OriginalData's constructor, which takes
	 * packageName before productId, so they are reordered in the call below. originalJson and
	 * signature stay null, so getOriginalJson returns null for a purchase built this way.
	 */
	public PurchaseData(final String itemType, final String productId, final String packageName, final String developerPayload) {
		this.itemType = itemType;

		this.originalJson = null;
		this.signature = null;

		this.data = new OriginalData(this, packageName, productId, developerPayload);
	}

	public String getPurchaseToken() {
		return this.data.purchaseToken;
	}

	public String getProductId() {
		return this.data.productId;
	}

	public String getItemType() {
		return this.itemType;
	}

	public int getPurchaseState() {
		return (this.data == null) ? -1 : this.data.purchaseState;
	}

	public String getOrderId() {
		return (this.data == null) ? null : this.data.orderId;
	}

	public String getOriginalJson() {
		return this.originalJson;
	}

	protected GsonBuilder getGsonBuilder() {
		return new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
	}

	public String toJson() {
		return this.getGsonBuilder().create().toJson(this);
	}

	@Override
	public String toString() {
		return this.toJson();
	}
}
