/*
 * Holds one product's details from the store: the raw JSON is kept as given, and Gson reads its
 * fields into OriginalData, limited to @Expose fields. toJson and toString serialize it the same
 * way.
 */
package jp.dorravel.lib.payment.v3;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.util.regex.Pattern;

public class SkuInfo {
	/**
	 * Matches every character that is neither a digit nor a dot.
	 */
	private static final Pattern NON_NUMERIC = Pattern.compile("[^0-9\\.]");

	public static class OriginalData {
		final SkuInfo owner;

		@Expose String productId;
		@Expose String price;
		@Expose private String title;
		@Expose private String description;
		/**
		 * Snake-case names match the JSON keys directly, since the default Gson builder does not
		 * rename fields.
		 */
		@Expose private long price_amount_micros;
		@Expose private String price_currency_code;
		@Expose private String type;

		public OriginalData(final SkuInfo owner) {
			this.owner = owner;
		}
	}

	@Expose private OriginalData data;

	@Expose private String itemType;
	@Expose private String originalJson;

	public SkuInfo(final String itemType, final String originalJson) {
		this.itemType = itemType;
		this.originalJson = originalJson;
		this.data = this.getGsonBuilder().create().fromJson(originalJson, OriginalData.class);
		// Gson yields null for null or empty input; an empty OriginalData is used then, so the
		// getters return null fields instead of throwing.
		if (this.data == null) {
			this.data = new OriginalData(this);
		}
	}

	public String getProductId() {
		return this.data.productId;
	}

	/**
	 * Returns the same value as getProductId.
	 */
	public String getSku() {
		return this.data.productId;
	}

	public String getPrice() {
		return this.data.price;
	}

	public String getTitle() {
		return this.data.title;
	}

	public String toJson() {
		return this.getGsonBuilder().create().toJson(this);
	}

	protected GsonBuilder getGsonBuilder() {
		return new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
	}

	@Override
	public String toString() {
		return this.toJson();
	}
}
