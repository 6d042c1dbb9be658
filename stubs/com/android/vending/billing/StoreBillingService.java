/*
 * Stand-in for the store's billing service, which is not rebuilt here. It holds a catalogue of SKU
 * details and the purchases the user owns, and answers unpaid: nothing is owned and no buy
 * completes until a test's own call to completePurchase completes one. Purchases are signed
 * SHA1withRSA with a key pair made here; getPublicKey gives the app its public half. The host
 * (a test or the example) registers it for the bind intent BIND_ACTION.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StoreBillingService extends IInAppBillingService.Stub {
	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

	/** The store answers at most this many SKUs in one getSkuDetails call. */
	private static final int MAX_SKUS_PER_QUERY = 20;

	private final Context context;
	private final KeyPair keyPair;
	/** SKU to its details, each holding its item type under "type". */
	private final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
	/** Purchase token to the owned purchase. */
	private final Map<String, OwnedPurchase> owned = new LinkedHashMap<String, OwnedPurchase>();
	/** SKU to the developer payload of a buy screen that was opened and not yet answered. */
	private final Map<String, String> pendingBuys = new LinkedHashMap<String, String>();
	private int orders;

	private static class OwnedPurchase {
		final String type;
		final String sku;
		final String json;
		final String signature;

		OwnedPurchase(String type, String sku, String json, String signature) {
			this.type = type;
			this.sku = sku;
			this.json = json;
			this.signature = signature;
		}
	}

	public StoreBillingService(Context context) throws GeneralSecurityException {
		this.context = context;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		this.keyPair = generator.generateKeyPair();
	}

	/** The store's public key, Base64 of its X.509 form, as the app is given it. */
	public String getPublicKey() {
		return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
	}

	public synchronized void addSku(String type, String sku, String title, String price) throws JSONException {
		JSONObject details = new JSONObject();
		details.put("productId", sku);
		details.put("type", type);
		details.put("title", title);
		details.put("description", title);
		details.put("price", price);
		catalogue.put(sku, details);
	}

	/**
	 * The user completes the buy of sku: the purchase is recorded as owned and the store's answer
	 * to the buy screen is returned, as the app receives it in onActivityResult.
	 */
	public synchronized Intent completePurchase(String sku) throws JSONException, GeneralSecurityException {
		JSONObject details = catalogue.get(sku);
		if (details == null) {
			throw new IllegalArgumentException("not in the catalogue: " + sku);
		}
		orders++;
		JSONObject purchase = new JSONObject();
		purchase.put("orderId", "order." + orders);
		purchase.put("packageName", context.getPackageName());
		purchase.put("productId", sku);
		purchase.put("purchaseTime", System.currentTimeMillis());
		purchase.put("purchaseState", 0);
		purchase.put("developerPayload", pendingBuys.remove(sku));
		purchase.put("purchaseToken", "token." + orders + "." + sku);
		String json = purchase.toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keyPair.getPrivate());
		signer.update(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		String signature = Base64.getEncoder().encodeToString(signer.sign());
		owned.put(purchase.getString("purchaseToken"), new OwnedPurchase(details.getString("type"), sku, json, signature));

		Intent answer = new Intent();
		answer.putExtra("RESPONSE_CODE", 0);
		answer.putExtra("INAPP_PURCHASE_DATA", json);
		answer.putExtra("INAPP_DATA_SIGNATURE", signature);
		return answer;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && ("inapp".equals(type) || "subs".equals(type)) ? 0 : 3;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		List<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (skus == null || skus.size() > MAX_SKUS_PER_QUERY) {
			return response(5);
		}
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skus) {
			JSONObject d = catalogue.get(sku);
			if (d != null && type.equals(d.optString("type"))) {
				details.add(d.toString());
			}
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		JSONObject details = catalogue.get(sku);
		if (details == null || !type.equals(details.optString("type"))) {
			return response(4);
		}
		for (OwnedPurchase p : owned.values()) {
			if (p.sku.equals(sku)) {
				return response(7);
			}
		}
		pendingBuys.put(sku, developerPayload);
		Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		Bundle bundle = response(0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyScreen,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return bundle;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (OwnedPurchase p : owned.values()) {
			if (p.type.equals(type)) {
				skus.add(p.sku);
				data.add(p.json);
				signatures.add(p.signature);
			}
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) == null ? 8 : 0;
	}

	/** The SKUs the user owns now. */
	public synchronized List<String> getOwnedSkus() {
		List<String> skus = new ArrayList<String>();
		for (OwnedPurchase p : owned.values()) {
			skus.add(p.sku);
		}
		return skus;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}
}
