package com.teamcenter.fms.dlmgr.api;

import com.teamcenter.fms.util.ExceptionCauseFinder;
import com.teamcenter.fms.util.RuntimeChecker;
import com.teamcenter.mld.logging.Log;

import java.io.File;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encodes a ticket for storage in a transaction file (the X-ticket property). The ticket is
 * encrypted with AES-GCM under a random key that is made on first use and kept in
 * &lt;user home&gt;/Siemens/dm/ticket.key, readable by its owner alone, so a transaction file carries
 * no readable ticket and only that user reads it back. A random 12-byte nonce precedes the cipher
 * text; the whole is Base64 encoded.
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

    private static synchronized SecretKeySpec key() throws Exception
    {
        File keyFile = new File(RuntimeChecker.getUserHome() + File.separator + "Siemens" + File.separator
                + "dm" + File.separator + "ticket.key");
        if (!keyFile.isFile()) {
            // Written to a temporary file, which only its owner may read, then moved into place; a
            // key made meanwhile by another process is kept.
            keyFile.getParentFile().mkdirs();
            Path temp = Files.createTempFile(keyFile.getParentFile().toPath(), "ticket", ".key");
            byte[] fresh = new byte[16];
            random.nextBytes(fresh);
            Files.write(temp, fresh);
            try {
                Files.move(temp, keyFile.toPath());
            }
            catch (FileAlreadyExistsException e) {
                Files.delete(temp);
            }
        }
        return new SecretKeySpec(Files.readAllBytes(keyFile.toPath()), "AES");
    }
}
