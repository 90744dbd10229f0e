package com.teamcenter.fms.dlmgr.api;

import com.teamcenter.fms.dlmgr.Constants;
import com.teamcenter.fms.util.ExceptionCauseFinder;
import com.teamcenter.mld.logging.Log;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encodes a ticket for storage in a transaction file (the X-ticket property). The ticket is
 * encrypted with AES-GCM under a key derived from the user and machine names, so a transaction
 * file carries no readable ticket and only the same user on the same machine reads it back. A
 * random 12-byte nonce precedes the cipher text; the whole is Base64 encoded.
 */
public final class TicketEncryptor
{
    private static final Log DM_LOGGER = new Log(TicketEncryptor.class);
    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int NONCE_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom random = new SecureRandom();

    private TicketEncryptor()
    {
    }

    /**
     * @return the encoded ticket, or "" when the ticket is null or cannot be encoded
     */
    public static String encrypt(String ticket)
    {
        if (ticket == null) {
            return "";
        }
        try {
            byte[] nonce = new byte[NONCE_LENGTH];
            random.nextBytes(nonce);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, nonce));
            byte[] sealed = cipher.doFinal(ticket.getBytes("UTF-8"));
            byte[] result = new byte[nonce.length + sealed.length];
            System.arraycopy(nonce, 0, result, 0, nonce.length);
            System.arraycopy(sealed, 0, result, nonce.length, sealed.length);
            return Base64.getEncoder().encodeToString(result);
        }
        catch (Exception e) {
            DM_LOGGER.error("Could not encrypt ticket: " + ExceptionCauseFinder.describeThrowable(e));
            return "";
        }
    }

    /**
     * @return the ticket, or "" when the text is not a ticket encoded by this user on this machine
     */
    public static String decrypt(String encrypted)
    {
        if (encrypted == null || encrypted.length() == 0) {
            return "";
        }
        try {
            byte[] data = Base64.getDecoder().decode(encrypted.trim());
            if (data.length <= NONCE_LENGTH) {
                return "";
            }
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, data, 0, NONCE_LENGTH));
            byte[] plain = cipher.doFinal(data, NONCE_LENGTH, data.length - NONCE_LENGTH);
            return new String(plain, "UTF-8");
        }
        catch (Exception e) {
            DM_LOGGER.error("Could not decrypt ticket: " + ExceptionCauseFinder.describeThrowable(e));
            return "";
        }
    }

    private static SecretKeySpec key() throws Exception
    {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(("DataShareManager:" + System.getProperty("user.name") + ":"
                + Constants.MACHINE_NAME).getBytes("UTF-8"));
        return new SecretKeySpec(hash, 0, 16, "AES");
    }
}
