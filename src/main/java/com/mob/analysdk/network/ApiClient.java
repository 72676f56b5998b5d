/*
 * Sends signed, encrypted POST requests to a fixed base URL and returns the decrypted JSON reply
 * as a map. Each request makes a fresh 16-byte AES key, encrypts the body with it, wraps the key
 * with RSA, and signs the framed bytes with HMAC-MD5 keyed by the secret. It then hands a
 * ResponseHandler the same key so that handler can check and decrypt the reply into a shared
 * buffer. Uploads run on TaskThread subclasses that report through sendResult on the UI thread.
 * setCredentials must run before any request, because signing reads the secret.
 */
package com.mob.analysdk.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.mob.analysdk.AnalySDK;
import com.mob.analysdk.storage.LocalStore;
import com.mob.analysdk.webs.ServiceResultServlet;
import com.mob.tools.network.HttpResponseCallback;
import com.mob.tools.network.KVPair;
import com.mob.tools.network.NetworkHelper;
import com.mob.tools.utils.Data;
import com.mob.tools.utils.DeviceHelper;
import com.mob.tools.utils.Hashon;
import com.mob.tools.utils.MobRSA;
import com.mob.tools.utils.UIHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class ApiClient {
	private DeviceHelper deviceHelper;
	private NetworkHelper networkHelper;
	private LocalStore store;
	private String baseUrl;
	private String userAgent;
	private String appKey;
	Hashon json=new Hashon();
	/**
	 * Read by ResponseHandler to check reply signatures. It is null until setCredentials runs, and
	 * hmacMd5 then fails on secret.getBytes().
	 */
	String secretKey;

	public ApiClient(Context context) {
		store = LocalStore.getInstance(context);
		deviceHelper = DeviceHelper.getInstance(context);
		networkHelper = new NetworkHelper();
		userAgent = "AnalySDK/" + AnalySDK.sdkTag
				+ " (Android;" + deviceHelper.getOSVersionName() + "/"
				+ deviceHelper.getOSVersionInt() + ") "
				+ deviceHelper.getManufacturer() + "/"
				+ deviceHelper.getModel() + " " + deviceHelper.getAppName()
				+ "/" + context.getPackageName() + "/"
				+ deviceHelper.getAppVersionName();
		baseUrl = "http://api.service.example:80";
	}

	public void setCredentials(String appKey, String secretKey) {
		this.appKey = appKey;
		this.secretKey = secretKey;
	}
	private String configUrl() {
		return baseUrl + "/sdk/config";
	}

	/**
	 * Returns null when the reply is null or empty. When ResponseHandler throws for a status of
	 * 300 or more, its message is JSON with keys error and status, so a 404 comes back as that map
	 * rather than as an exception.
	 */
	public HashMap<String, Object> requestConfig() {
		HashMap<String, Object> ret = null;
		try {
			HashMap<String, Object> res= request(null, configUrl(), false);
			if(res != null && res.size() > 0) {
				ret = res;
			}
		} catch (Throwable t) {
			LogHolder.getLogger().i(t);
			ret = new Hashon().fromJson(t.getMessage());
		}
		return ret;
	}

	final String trackEventUrl() {
		return baseUrl + "/sdk/event/track";
	}

	public void uploadLog(String events, boolean zip,ResultHandler callback,ServiceResultServlet servlet) {
		new UploadLogTask(this, "uploadLog", events, zip,callback, servlet).start();
	}

	final String registryUrl() {
		return baseUrl + "/sdk/user/registry";
	}

	public void uploadUserProfile(String profile, ResultHandler callback) {
		new IdentifyUserTask(this,"identifyUser", profile, callback).start();
	}

	/**
	 * Code 1 is success and 0 is failure, in which case result must be a Throwable. A failure with
	 * no callback is only logged. Otherwise the code and result travel as arg1 and obj of a
	 * Message that ResultHandler reads on the UI thread.
	 */
	static void sendResult(int resultCode, Object result, Handler.Callback callback) {
		if(resultCode == 0 && result != null) {
			Throwable throwable = (Throwable) result;
			LogHolder.getLogger().i(throwable);
			if(callback == null) {
				LogHolder.getLogger().d("=====================");
				LogHolder.getLogger().d("throwResult catches error but callback param is null");
				LogHolder.getLogger().d("=====================");
				return;
			}
		}
		if (callback != null) {
			Message msg = new Message();
			msg.arg1 = resultCode;
			msg.obj = result;
			UIHandler.sendMessage(msg, callback);
		}
	}

	HashMap<String, Object> request(String body, String url,boolean zip) {
		return sendRequest(body, url,zip,false);
	}

	/**
	 * The reply is read from ret right after httpPost returns, so ResponseHandler must have
	 * appended to it by then. If its signature check failed, ret is still empty when parsed. Any
	 * throwable leaves through sneakyThrow to the caller.
	 */
	private HashMap<String, Object> sendRequest(String body, String url,boolean zip,boolean isRegistryUser) {
		try {
			StringBuilder ret = new StringBuilder();
			byte[] aesKey = randomAesKey();
			byte[] data = encryptBody(aesKey, body,zip);
			String sign = Data.byteToHex(hmacMd5(data, secretKey)).toUpperCase();
			HttpResponseCallback callback = createCallback(ret, aesKey);
			ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
			headers.add(new KVPair<String>("ak", appKey));
			headers.add(new KVPair<String>("sign", sign));
			headers.add(new KVPair<String>("User-Agent", userAgent));
			String encode = zip ? "y" : "n";
			headers.add(new KVPair<String>("zip", encode));
			headers.add(new KVPair<String>("Content-Length", String.valueOf(data.length)));

			if(isRegistryUser) {
				headers.add(new KVPair<String>("Content-Type", "application/json;charset=utf-8"));
			}

			NetworkHelper.NetworkTimeOut timeOuts = new NetworkHelper.NetworkTimeOut();
			timeOuts.readTimout = 30000;
			timeOuts.connectionTimeout = 30000;
			networkHelper.httpPost(url, null, data, headers, 0, callback, timeOuts);
			return json.fromJson(ret.toString());
		} catch(Throwable t) {
			throw sneakyThrow(t);
		}
	}

	static byte[] hmacMd5(byte[] data, String secret) {
		try {
			SecretKey secretKey = new SecretKeySpec(secret.getBytes(), "HmacMD5");
			Mac mac = Mac.getInstance(secretKey.getAlgorithm());
			mac.init(secretKey);
			return mac.doFinal(data);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * With zip set, body must be Base64 text without line breaks, and its decoded bytes are
	 * encrypted. The frame is a 4-byte big-endian length and the RSA key block, then a 4-byte
	 * length and the ciphertext, so a k-byte block and a c-byte ciphertext give 8+k+c bytes.
	 */
	private static byte[] encryptBody(byte[] aesKey, String body,boolean zip) {
		try {
			byte[] cipherContent;
			if(zip) {
				cipherContent = Data.AES128Encode(aesKey, Base64.decode(body, Base64.NO_WRAP));
			} else {
				cipherContent = Data.AES128Encode(aesKey, body);
			}

			MobRSA rsa = new MobRSA(512);
			BigInteger modulus = new BigInteger(
					"fb780ebd30d29ee01e078a910afcf1fc72779f759ada0ba6d469627256b39607",
					16);
			BigInteger pubExp = new BigInteger(
					"258b59eab759dfc1a12c9a81124102fcdcf04a4230e5e9ef99cee8f4e45279aa48482bde9ee92389a8fb1f3b95c228827a2f01a3547c66a399b11022d0d9b55f",
					16);
			byte[] secretContent = rsa.encode(aesKey, modulus, pubExp);

			// fill pair
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(secretContent.length);
			dos.write(secretContent);
			// If encoding yields null, the second length and block are skipped, and the frame
			// holds only the key part.
			if (cipherContent != null) {
				dos.writeInt(cipherContent.length);
				dos.write(cipherContent);
			}
			dos.flush();
			dos.close();

			return baos.toByteArray();
		} catch(Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Two random longs written as 8 bytes each make the 16 bytes of an AES-128 key.
	 * ResponseHandler decrypts the reply with this same key.
	 */
	private byte[] randomAesKey() {
		try {
			SecureRandom rd = new SecureRandom();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeLong(rd.nextLong());
			dos.writeLong(rd.nextLong());
			dos.flush();
			dos.close();
			return baos.toByteArray();
		}catch(Throwable t) {
			throw sneakyThrow(t);
		}
	}

	private HttpResponseCallback createCallback(final StringBuilder ret,final byte[] aesKey) {
		return new ResponseHandler(this, aesKey, ret);
	}

	// Rethrows any throwable, checked or not, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// Returning RuntimeException lets callers write throw sneakyThrow(t) to satisfy the
		// compiler. The cast is erased, so the original throwable propagates unchanged.
		throw (T) t;
	}
}
