/*
 * Checks that a list of file server URLs carries a valid RSA signature before the download manager
 * uses it. validate joins the URLs with commas and builds a lookup key from that text plus the
 * list's key name and signature. If the shared static cache already holds that key, it returns at
 * once; otherwise it loads a public key from the install's keys directory and compares the
 * decrypted signature against a SHA-256 digest of the joined URLs. setValues fills the cache and
 * getValues reads it, so a list stored earlier skips the crypto check. Every failure surfaces as a
 * URLValidationException carrying a localized, user-facing explanation.
 */
package com.teamcenter.fms.dlmgr.api;

import com.teamcenter.fms.dlmgr.Constants;
import com.teamcenter.fms.dlmgr.SafeResourceBundle;
import com.teamcenter.fms.util.ExceptionCauseFinder;
import com.teamcenter.mld.logging.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;

public class URLListAuthenticator
{
    private static final Log DM_LOGGER = new Log(DMTaskParser.class);

    /**
     * Key files are named "Public_" + key name + this extension, for example "Public_K1.x509".
     */
    private static final String PUBLIC_KEY_EXT = ".x509";

    /** Full pathname of the download manager key directory */
    private static final String keyDirPath = 
        Constants.DM_INSTALL_DIR + File.separator + "keys" + File.separator;
    
    /*
     * cache of per process FSC urls, used to optimize PLM
     * signed url list verification.
     */
    private static HashMap<String, String[]> urlListCache = new HashMap<String, String[]>();
    /**
     * The key file bytes are parsed as an X.509-encoded RSA public key.
     */
    private static final String KEY_ALGORITHM = "RSA";
    private static final String DIGEST_ALGORITHM = "SHA-256";

    /** String messages used to form error and exception messages */
    private static SafeResourceBundle rb = 
        new SafeResourceBundle(
                "com.teamcenter.fms.dlmgr.ui.controls.Resources.main-resources"); //$NON-NLS-1$

    /**
     * These resource strings are concatenated in fixed orders to build the localized text of each
     * URLValidationException.
     */
    private static final String TASK_FILE_INTRO = rb.getString("DMUI.TaskFileErrorIntro");
    private static final String REQUIRED_KEY_FILE = rb.getString("DMUI.requiredKey");
    private static final String TASK_FILE_DELETED = rb.getString("DMUI.TaskFileDeleted");
    private static final String TASK_FILE_INVALID_SOURCE = rb.getString("DMUI.TaskFileInvalidSource");
    private static final String TASK_FILE_TRY_ASYNC = rb.getString("DMUI.TaskFileTryAsync");
    private static final String TASK_FILE_GET_KEY = rb.getString("DMUI.TaskFileGetKey");
    private static final String INSTALL_KEY_FILE_1 = rb.getString("DMUI.installKey1");
    private static final String INSTALL_KEY_FILE_2 = rb.getString("DMUI.installKey2");
    private static final String MISSING_VALIDATION = rb.getString("DMUI.missingValidation");
    private static final String MISSING_KEY_FILE = rb.getString("DMUI.missingKey");
    private static final String CORRUPT_KEY_FILE = rb.getString("DMUI.corruptKey");
    private static final String VALIDATION_ERROR_1 = rb.getString("DMUI.validationError1");
    private static final String VALIDATION_ERROR_2 = rb.getString("DMUI.validationError2");
    private static final String VALIDATION_RETRY = rb.getString("DMUI.validationRetry");
    private static final String PERSISTENT_VALIDATION_ERROR = rb.getString("DMUI.persistentValidationError");

    /**
     * Source of the signature and key name; it is read again at each validate, buildLookupKey and
     * readPublicKeyFromFile call, not captured once.
     */
    private FSCUrlList urlList = null;
    
    /**
     * The URL array itself is passed to validate and the cache methods separately; urlList only
     * supplies the signing metadata.
     */
    public URLListAuthenticator(FSCUrlList urlList) {
        this.urlList=urlList;
    }
    
    /**
     * Set at the start of each validate call and checked by validateSignatureInputs.
     */
    private String signature = null;
    private String keyName = null;

    /**
     * Returns true on success and otherwise throws; no path returns false.
     */
    public boolean validate(String[] urls, String taskFileName)
        throws URLValidationException
    {
        boolean valid=false;
        // Snapshot the metadata first, because validateSignatureInputs checks these fields rather
        // than urlList.
        this.signature = urlList.getSignature();
        this.keyName = urlList.getKeyName();
        
        try 
        {
            // Empty or missing metadata fails here, before any cache lookup or file access.
            validateSignatureInputs(taskFileName);
            String signatureKey = buildSignatureKey(urls);
            String lookupKey = buildLookupKey(signatureKey);
            // A hit means setValues already stored this exact URL list, key name and signature, so
            // the signature check is skipped.
            String[] assignedFSCs = urlListCache.get(lookupKey);

            if (assignedFSCs != null) 
            {
                return true;
            }
            
            PublicKey key = readPublicKeyFromFile(taskFileName);
            // The signature arrives as hexadecimal text and is turned back into raw bytes for RSA.
            byte[] signatureBytes =
                HexadecimalEncoderDecoder.decodeHexadecimal(
                        this.signature.getBytes("UTF-8")); //$NON-NLS-1$

            MessageDigest msgDigest = MessageDigest.getInstance(DIGEST_ALGORITHM);
            // getBytes() with no charset uses the platform default, so the digest of non-ASCII
            // URLs depends on that default.
            byte[] digestBytes = msgDigest.digest(signatureKey.getBytes());
            
            // The expected value is the digest hex-encoded twice, followed by "00"
            digestBytes = HexadecimalEncoderDecoder.encodeHexadecimal(digestBytes);
                        
            String digestString  = new String(
                    HexadecimalEncoderDecoder.encodeHexadecimal(digestBytes));
            digestString = digestString+"00";

            // Decrypting with the public key recovers the data that was encrypted with the
            // matching private key.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);

            byte[] decryptBytes = cipher.doFinal(signatureBytes);
            String decryptString  = new String(
                    HexadecimalEncoderDecoder.encodeHexadecimal(decryptBytes));

            
            // The decrypted bytes are hex-encoded once, so a match needs the plaintext to be the
            // once-hex-encoded digest followed by one zero byte.
            if (!digestString.equalsIgnoreCase(decryptString))
            {
                String localized = TASK_FILE_INTRO
                        + taskFileName
                        + VALIDATION_ERROR_1
                        + VALIDATION_ERROR_2
                        + TASK_FILE_DELETED
                        + VALIDATION_RETRY
                        + PERSISTENT_VALIDATION_ERROR
                        + TASK_FILE_TRY_ASYNC;

                    throw new URLValidationException("Invalid bootstrapInfo signature.",
                            localized);
            }
            else
            {    
                if (DM_LOGGER.isDebug())
                    DM_LOGGER.debug("URL list signature validated!"); //$NON-NLS-1$
            }
        }
        catch (URLValidationException uve) 
        {
            // Already carries localized text, so it is only logged and rethrown, not wrapped.
            DM_LOGGER.error(uve.getMessage());
            throw uve;
        } 
        catch (Throwable t) 
        {	
        	// Any other failure, such as a malformed hex signature, a wrong-size block or a
        	// padding error, is wrapped with the same localized text as a signature mismatch.
        	String localized = TASK_FILE_INTRO
            + taskFileName
            + VALIDATION_ERROR_1
            + VALIDATION_ERROR_2
            + TASK_FILE_DELETED
            + VALIDATION_RETRY
            + PERSISTENT_VALIDATION_ERROR
            + TASK_FILE_TRY_ASYNC;
            DM_LOGGER.error("Invalid bootstrapInfo signature: " 
                    + ExceptionCauseFinder.describeThrowable(t));
            throw new URLValidationException(
                    "Invalid bootstrapInfo signature.", localized, t);
        }
        // Reached only when the digest matched.
        valid=true;
        return valid;  
    }

    private String buildSignatureKey(String[] urlAsArray)
    {
        String pad = null;
        String pad1 = ","; // TCCS list separator
        StringBuilder signatureKey = new StringBuilder();

        // Build first the FSC_url plus 0 or more mirror_url entries
        for (String url : urlAsArray) 
        {
            // pad stays null until the first URL, which suppresses the separator before it.
            if (pad == null) 
            {
                pad = pad1;
            }
            else 
            {
                signatureKey.append(pad);
            }
            signatureKey.append(url);
        }

        return signatureKey.toString();
    }

    /**
     * Will be used as the URLListCache key
     */
    private String buildLookupKey(String signatureKey)
    {
        // Example: signature key "u1,u2", key name "K" and signature "AB12" give "u1,u2:K:AB12",
        // so the same URLs under another key or signature get a separate cache entry.
        StringBuilder lookupKey = new StringBuilder(signatureKey);
        lookupKey.append(":");
        lookupKey.append(urlList.getKeyName());
        lookupKey.append(":");
        lookupKey.append(urlList.getSignature());

        return lookupKey.toString();
    }

    /**
     * A null and an empty value are both rejected, and the signature is checked first.
     */
    private void validateSignatureInputs(String taskFileName)
            throws URLValidationException
    {
        if ((this.signature == null) || ("".equals(this.signature)))
        {
            String localized = TASK_FILE_INTRO
                    + taskFileName
                    + MISSING_VALIDATION
                    + TASK_FILE_DELETED
                    + TASK_FILE_INVALID_SOURCE
                    + TASK_FILE_TRY_ASYNC;
            throw new URLValidationException(
                    "Signature missing from <bootstrapInfo> element.", localized);
        }

        if ((this.keyName == null) || ("".equals(this.keyName)))
        {
            String localized = TASK_FILE_INTRO
                    + taskFileName
                    + MISSING_VALIDATION
                    + TASK_FILE_DELETED
                    + TASK_FILE_INVALID_SOURCE
                    + TASK_FILE_TRY_ASYNC;
          throw new URLValidationException(
              "Validation key name missing from bootstrapInfo element.", localized);
        }
    }

    /**
     * Returns a non-null key or throws; each failure gets a message naming the expected key file
     * and the directory to install it in.
     */
    private PublicKey readPublicKeyFromFile(String taskFileName)
        throws URLValidationException
    {

        String keyName = urlList.getKeyName();
        PublicKey key = null;
        FileInputStream fis = null;
        String alg = null;
        // The key name comes straight from urlList and becomes part of a file path.
        String keyFileName = "Public_" + keyName + PUBLIC_KEY_EXT;
        String keyFilePath = keyDirPath + keyFileName;
        File keyFile = new File(keyFilePath);

        // The key file must sit directly in the keys directory, so a name such as "../x" that
        // resolves elsewhere is rejected like a missing file.
        if (! isInKeyDir(keyFile) || ! keyFile.exists() || ! keyFile.isFile()) 
        {
            String localized = TASK_FILE_INTRO 
            + taskFileName 
            + REQUIRED_KEY_FILE
            + keyFileName
            + MISSING_KEY_FILE
            + TASK_FILE_DELETED
            + INSTALL_KEY_FILE_1
            + keyDirPath
            + INSTALL_KEY_FILE_2
            + TASK_FILE_GET_KEY
            + TASK_FILE_TRY_ASYNC;
        	
            throw new URLValidationException("Key file '" + keyFilePath 
                    + "' was not found; " + keyName 
                    + " is not a trusted validation key!", localized);
        } 
        else 
        {
            DM_LOGGER.info("Reading public key file " + keyFilePath);
        }

        try 
        {
            fis = new FileInputStream(keyFile);
            // The length is cast to int, and the whole file is read into one array.
            int fileSize = (int) keyFile.length();
            byte[] contents = new byte[fileSize];

            int totalBytesRead = 0;
            int bytesRead = 0;

            // read may return fewer bytes than asked, so it is looped; a return of 0 or -1 stops
            // the loop early.
            while (totalBytesRead < fileSize) {
                bytesRead = fis.read(contents, totalBytesRead, 
                        fileSize - totalBytesRead); 
                if (bytesRead <= 0) {
                    break;
                }
                totalBytesRead += bytesRead;
            }

            // A short read means the file shrank or ended early, and it is reported as a corrupt
            // key.
            if (totalBytesRead < fileSize)
            {
            	String localized = TASK_FILE_INTRO 
                + taskFileName 
                + REQUIRED_KEY_FILE
                + keyFileName
                + CORRUPT_KEY_FILE
                + TASK_FILE_DELETED
                + INSTALL_KEY_FILE_1
                + keyDirPath
                + INSTALL_KEY_FILE_2
                + TASK_FILE_GET_KEY
                + TASK_FILE_TRY_ASYNC;
            
                throw new URLValidationException("Unexpected EOF at "
                        + totalBytesRead + " of " + fileSize + "  bytes!", localized);
            }

            // The key is logged Base64-encoded at info level each time it is read.
            DM_LOGGER.info("Public key " + keyName +
                    " in X.509/Base64 encoding: '" +
                    new String(Base64.encodeBase64(contents),"UTF-8") + "'.\n"); //$NON-NLS-1$ //$NON-NLS-2$

            // An RSA key in a non-X.509 encoding fails here with InvalidKeySpecException.
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(contents);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
            key = keyFactory.generatePublic(keySpec);
        } 
        catch (UnsupportedEncodingException uee) 
        {
            String localized = TASK_FILE_INTRO 
            + taskFileName 
            + REQUIRED_KEY_FILE
            + keyFileName
            + CORRUPT_KEY_FILE
            + TASK_FILE_DELETED
            + INSTALL_KEY_FILE_1
            + keyDirPath
            + INSTALL_KEY_FILE_2
            + TASK_FILE_GET_KEY
            + TASK_FILE_TRY_ASYNC;
        
            throw new URLValidationException ("UnsupportedEncodingException ("
                                + uee + ") processing public key " + keyName, localized, uee);
        } 
        catch (IOException ioe) 
        {
            String localized = TASK_FILE_INTRO 
            + taskFileName 
            + REQUIRED_KEY_FILE
            + keyFileName
            + CORRUPT_KEY_FILE
            + TASK_FILE_DELETED
            + INSTALL_KEY_FILE_1
            + keyDirPath
            + INSTALL_KEY_FILE_2
            + TASK_FILE_GET_KEY
            + TASK_FILE_TRY_ASYNC;
        	
            throw new URLValidationException("IOException reading public key file "
                    + keyFilePath, localized, ioe);
        } 
        catch (NoSuchAlgorithmException nsae) 
        {
            String localized = TASK_FILE_INTRO 
            + taskFileName 
            + REQUIRED_KEY_FILE
            + keyFileName
            + CORRUPT_KEY_FILE
            + TASK_FILE_DELETED
            + INSTALL_KEY_FILE_1
            + keyDirPath
            + INSTALL_KEY_FILE_2
            + TASK_FILE_GET_KEY
            + TASK_FILE_TRY_ASYNC;
        	
            throw new URLValidationException(
                "NoSuchAlgorithmException (" + alg + ") processing public key "
              + keyName, localized, nsae);
        }
        catch (InvalidKeySpecException ikse) 
        {
            String localized = TASK_FILE_INTRO 
            + taskFileName 
            + REQUIRED_KEY_FILE
            + keyFileName
            + CORRUPT_KEY_FILE
            + TASK_FILE_DELETED
            + INSTALL_KEY_FILE_1
            + keyDirPath
            + INSTALL_KEY_FILE_2
            + TASK_FILE_GET_KEY
            + TASK_FILE_TRY_ASYNC;
        	
            throw new URLValidationException ("InvalidKeySpecException reading "
                 + alg + " public key " + keyName, localized, ikse);
        } 
        finally 
        {
            // The stream is closed on success and failure alike; a close error is only logged, so
            // it cannot hide the earlier result.
            if (fis != null) 
            {
                try 
                {
                    fis.close();
                }
                catch (IOException ioe2) 
                {
                    DM_LOGGER.warn(ExceptionCauseFinder.getStackTraceAsString(ioe2));
                }
            }
        } 
        return key;
    }

    /**
     * Compares canonical paths, so symbolic links and ".." segments are resolved before the check;
     * an I/O error during resolution counts as outside the directory.
     */
    private static boolean isInKeyDir(File keyFile)
    {
        File parent = keyFile.getParentFile();
        if (parent == null)
        {
            return false;
        }
        try
        {
            // keyDirPath ends with a separator, and new File drops it, so it compares equal to the
            // parent path.
            File keyDir = new File(keyDirPath).getCanonicalFile();
            return keyDir.equals(parent.getCanonicalFile());
        }
        catch (IOException ioe)
        {
            return false;
        }
    }

    /**
     * Returns the array stored by setValues for these URLs under the current key name and
     * signature, or null if none is stored.
     */
    public String[] getValues(String [] urls)
    {
        String signatureKey = buildSignatureKey(urls);
        String lookupKey = buildLookupKey(signatureKey);
        return urlListCache.get(lookupKey);
    }

    /**
     * The array is used as both key material and stored value, so a later validate with the same
     * URLs and metadata hits the cache.
     */
    public void setValues(String [] newValues)
    {
        String signatureKey = buildSignatureKey(newValues);
        String lookupKey = buildLookupKey(signatureKey);
        urlListCache.put(lookupKey, newValues);
    }
}
