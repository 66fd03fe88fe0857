package com.dalvinia.trainer.playback;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.IPAddress;

/*
 * Stand-in for the playback library's SSL context factory: server-side TLS contexts that present
 * a certificate for a given host, signed by a CA made once per JVM (BouncyCastle builds the
 * certificates). Contexts are kept per host.
 */

public class SSLContextFactory {
	/** A TLS context presenting a certificate for host (a name or an IP address). */
	public static synchronized SSLContext createBrowserSSLContext(String host) throws GeneralSecurityException {
		SSLContext context = _contexts.get(host);
		if(context != null) {
			return context;
		}
		if(_ca_certificate == null) {
			_ca_keys = generateKeyPair();
			_host_keys = generateKeyPair();
			_ca_certificate = createCertificate(CA_NAME, _ca_keys.getPublic(), null);
		}
		X500Name subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, host).build();
		X509Certificate certificate = createCertificate(subject, _host_keys.getPublic(), host);
		KeyStore store = KeyStore.getInstance("PKCS12");
		try {
			store.load(null, null);
		} catch(IOException e) {
			throw new GeneralSecurityException(e);
		}
		store.setKeyEntry(host, _host_keys.getPrivate(), PASSWORD, new X509Certificate[] { certificate, _ca_certificate });
		KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		managers.init(store, PASSWORD);
		context = SSLContext.getInstance("TLS");
		context.init(managers.getKeyManagers(), null, null);
		_contexts.put(host, context);
		return context;
	}

	private static KeyPair generateKeyPair() throws GeneralSecurityException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		return generator.generateKeyPair();
	}

	/** The CA's own certificate when host is null, else a server certificate for host. */
	private static X509Certificate createCertificate(X500Name subject, PublicKey key, String host) throws GeneralSecurityException {
		long now = System.currentTimeMillis();
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(CA_NAME, new BigInteger(64, RANDOM),
				new Date(now - DAY), new Date(now + 365 * DAY), subject, key);
		JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
		try {
			builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(key));
			if(host == null) {
				builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
				builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
			} else {
				int type = IPAddress.isValid(host) ? GeneralName.iPAddress : GeneralName.dNSName;
				builder.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(_ca_certificate));
				builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
				builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
				builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
				builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(type, host)));
			}
			return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(_ca_keys.getPrivate())));
		} catch(IOException | OperatorCreationException e) {
			throw new GeneralSecurityException(e);
		}
	}

	private static final X500Name CA_NAME = new X500Name("CN=Reviewer Proxy CA");
	private static final char[] PASSWORD = "reviewer".toCharArray();
	private static final long DAY = 24L * 60 * 60 * 1000;
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Map<String, SSLContext> _contexts = new HashMap<String, SSLContext>();
	private static KeyPair _ca_keys;
	private static KeyPair _host_keys;
	private static X509Certificate _ca_certificate;
}
