/*
 * Stand-in for the app's purchase-status API server, which is the app's own and not part of this
 * library: an HTTP server on 127.0.0.1 at a free port. It takes the purchase that
 * PurchaseStatusApiTask posts (a JSON object holding "originalJson" and "signature") and checks
 * the signature with the store's public key: 200 when it verifies, 403 when not, 400 when the
 * purchase is missing.
 */
package statusapi;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public class PurchaseStatusServer {
	private static final String PATH = "/purchase_status";

	private final PublicKey storeKey;
	private final HttpServer server;

	public PurchaseStatusServer(String base64StoreKey) throws IOException, GeneralSecurityException {
		this.storeKey = KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64StoreKey)));
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		this.server.createContext(PATH, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				int status = check(readBody(exchange.getRequestBody()));
				exchange.sendResponseHeaders(status, -1);
				exchange.close();
			}
		});
		this.server.start();
	}

	/** The API's address, as the app's PurchaseStatusCheckInterface gives it. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	public void stop() {
		server.stop(0);
	}

	private int check(String body) {
		String json;
		String signature;
		try {
			JsonObject purchase = JsonParser.parseString(body).getAsJsonObject();
			json = text(purchase.get("originalJson"));
			signature = text(purchase.get("signature"));
		} catch (RuntimeException e) {
			return 400;
		}
		if (json == null || signature == null) {
			return 400;
		}
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(storeKey);
			verifier.update(json.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.getDecoder().decode(signature)) ? 200 : 403;
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return 403;
		}
	}

	private static String text(JsonElement element) {
		return element == null || element.isJsonNull() ? null : element.getAsString();
	}

	private static String readBody(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
