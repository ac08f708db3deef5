/*
 * Stand-in for IBM SSLight (com.ibm.sslight.SSLContext), which no public repository serves.
 * Only the members HttpConnectionImp calls, over JSSE (javax.net.ssl): the key ring (Base64 of a
 * PKCS12 key store, see SSLightKeyRing) gives the keys and the trusted certificates, and the
 * enabled cipher suite is handed to the JSSE socket (see SSLSocket).
 */
package com.ibm.sslight;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

public class SSLContext {

	javax.net.ssl.SSLContext jsse;
	String[] cipherSuites;

	public void importKeyRings(String keyRingData, String password) throws Exception {
		char[] pw = password.toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new ByteArrayInputStream(Base64.getMimeDecoder().decode(keyRingData)), pw);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		jsse = javax.net.ssl.SSLContext.getInstance("TLS");
		jsse.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
	}

	public void setEnabledCipherSuites(String suite) {
		cipherSuites = new String[] { suite };
	}
}
