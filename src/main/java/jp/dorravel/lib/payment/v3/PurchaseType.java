package jp.dorravel.lib.payment.v3;

/**
 * 商品の種類（名前がそのまま課金サービスの itemType になる）
 */
public enum PurchaseType {
	inapp, subs
}
