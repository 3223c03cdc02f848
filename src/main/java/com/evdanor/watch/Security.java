/*
 * Keeps the device's TLS identity, an AES key for encrypting values, and a PBKDF2 password record
 * as files in the app's files directory. keys creates an EC key and a self-signed certificate on
 * first use, and tls builds a server SSLContext from them. tokenKey likewise creates its key on
 * first use for encrypt and decrypt. setup writes the password record once, and verify checks
 * against it. A static lock guards each create-if-missing step, and every file is written to
 * ".tmp" and then renamed.
 */
package com.evdanor.watch;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

//Server key and certificate, token key and password hash, kept in the app's private files so every instance shares them.
public final class Security {
    /**
     * Both fields are static, so all instances share one lock and one random source.
     */
    static final Object lock=new Object(); static final SecureRandom random=new SecureRandom();
    final File dir;
    public Security(Context c) {dir=c.getFilesDir();}
    byte[] read(String name) throws IOException {return Files.readAllBytes(new File(dir,name).toPath());}
    /**
     * The rename makes the file appear under its name only once it is fully written.
     */
    void write(String name,byte[] data) throws IOException {File f=new File(dir,name+".tmp"); Files.write(f.toPath(),data); if (!f.renameTo(new File(dir,name))) throw new IOException("Cannot save "+name);}
    //The key pair and self-signed certificate are made once, on first use.
    void keys() throws Exception {synchronized(lock){if (new File(dir,"tls.crt").exists()) return; KeyPairGenerator g=KeyPairGenerator.getInstance("EC"); g.initialize(256,random); KeyPair k=g.generateKeyPair(); X500Name name=new X500Name("CN=127.0.0.1"); long now=System.currentTimeMillis();
        // Uses a P-256 key and a random 64-bit serial, valid from one day ago for about 20 years.
        // Subject and issuer are the same name.
        byte[] cert=new JcaX509v3CertificateBuilder(name,new BigInteger(64,random),new Date(now-86400000L),new Date(now+20L*365*86400000L),name,k.getPublic()).build(new JcaContentSignerBuilder("SHA256withECDSA").build(k.getPrivate())).getEncoded();
        // The key is written before the certificate, and keys checks only for the certificate, so
        // a run cut off between the two writes makes both again.
        write("tls.key",k.getPrivate().getEncoded()); write("tls.crt",cert);}}
    public byte[] certificate() throws Exception {keys(); return read("tls.crt");}
    public SSLContext tls() throws Exception {
        keys(); Certificate cert=CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(read("tls.crt")));
        // An in-memory key store with an empty password holds the key and certificate for the key
        // manager.
        KeyStore store=KeyStore.getInstance(KeyStore.getDefaultType()); store.load(null); char[] none=new char[0];
        store.setKeyEntry("server",KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(read("tls.key"))),none,new Certificate[]{cert});
        KeyManagerFactory km=KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); km.init(store,none);
        SSLContext ssl=SSLContext.getInstance("TLS"); ssl.init(km.getKeyManagers(),null,random); return ssl;
    }
    /**
     * Turns 32 random bytes into 43 characters of URL-safe Base64 without padding.
     */
    public String random() {byte[] b=new byte[32]; random.nextBytes(b); return Base64.getUrlEncoder().withoutPadding().encodeToString(b);}
    public boolean configured() {return new File(dir,"password").exists();}
    /**
     * Uses 120,000 iterations and gives a 256-bit (32-byte) output.
     */
    byte[] hash(String password,byte[] salt) throws Exception {return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(),salt,120000,256)).getEncoded();}
    //Stored as salt (16 bytes) followed by the hash.
    public void setup(String password) throws Exception {
        // Refuses to replace an existing password and rejects null or anything under 8 characters.
        synchronized(lock){if (configured()) throw new IOException("A password already exists"); if (password==null||password.length()<8) throw new IOException("Password must be at least 8 characters");
        // The record is 48 bytes, with the salt at 0..15 and the hash at 16..47.
        byte[] salt=new byte[16]; random.nextBytes(salt); byte[] h=hash(password,salt); byte[] all=new byte[48]; System.arraycopy(salt,0,all,0,16); System.arraycopy(h,0,all,16,32); write("password",all);}
    }
    /**
     * Recomputes the hash with the stored salt and compares in constant time. Any failure,
     * including a missing file, returns false.
     */
    public boolean verify(String password) {try {byte[] all=read("password"); return MessageDigest.isEqual(Arrays.copyOfRange(all,16,all.length),hash(password,Arrays.copyOf(all,16)));} catch (Exception e) {return false;}}
    /**
     * The key is created under the lock if absent and read from the file on every call.
     */
    SecretKeySpec tokenKey() throws Exception {synchronized(lock){if (!new File(dir,"token.key").exists()) {byte[] k=new byte[32]; random.nextBytes(k); write("token.key",k);} return new SecretKeySpec(read("token.key"),"AES");}}
    //AES-GCM; the 12-byte nonce is kept before the ciphertext, all in Base64.
    public String encrypt(String s) throws Exception {byte[] iv=new byte[12]; random.nextBytes(iv); Cipher c=Cipher.getInstance("AES/GCM/NoPadding"); c.init(Cipher.ENCRYPT_MODE,tokenKey(),new GCMParameterSpec(128,iv)); byte[] x=c.doFinal(s.getBytes(StandardCharsets.UTF_8)); byte[] all=new byte[12+x.length]; System.arraycopy(iv,0,all,0,12); System.arraycopy(x,0,all,12,x.length); return Base64.getEncoder().encodeToString(all);}
    /**
     * 28 is the 12-byte nonce plus the 16-byte GCM tag. A changed value or a different key makes
     * doFinal throw.
     */
    public String decrypt(String s) throws Exception {byte[] all=Base64.getDecoder().decode(s); if (all.length<28) throw new IOException("Not an encrypted value"); Cipher c=Cipher.getInstance("AES/GCM/NoPadding"); c.init(Cipher.DECRYPT_MODE,tokenKey(),new GCMParameterSpec(128,all,0,12)); return new String(c.doFinal(all,12,all.length-12),StandardCharsets.UTF_8);}
}
