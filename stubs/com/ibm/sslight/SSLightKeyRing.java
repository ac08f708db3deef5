/*
 * Stand-in for IBM SSLight (com.ibm.sslight.SSLightKeyRing), which no public repository serves.
 * Only what HttpConnectionImp calls. A key ring class implements this and hands its key ring as
 * text: here the Base64 of a PKCS12 key store, which SSLContext.importKeyRings loads into JSSE.
 */
package com.ibm.sslight;

public interface SSLightKeyRing {

	String getKeyRingData();
}
