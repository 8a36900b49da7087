/*
 * Turns a License into an encrypted string and back. encodeLicense serializes it to XML with
 * Simple XML's Persister and encrypts that text with a jasypt BasicTextEncryptor; decodeLicense
 * decrypts the text and parses it again. Every method keys its encryptor with the shared static
 * password, so a key decodes only under the password it was made with.
 */
package com.wellarel.commons.license.xml;

import com.wellarel.commons.license.LicenseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;

import org.jasypt.util.text.BasicTextEncryptor;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class LicenseEncoderDecoder
{
    /**
     * Read on every call, so changing it affects all later encodes and decodes, including those of
     * keys made earlier.
     */
    public static String password = "CHANGE_ME";

    public String encodeLicense(License license)
        throws LicenseException
    {
        StringWriter writer = new StringWriter();
        Serializer serializer = new Persister();
        String encoded = null;
        try {
            serializer.write(license, writer);
            BasicTextEncryptor encryptor = new BasicTextEncryptor();
            encryptor.setPassword(password);
            encoded = encryptor.encrypt(writer.toString());
        } catch (Exception e) {
            e.printStackTrace();
            // Any serialization or encryption failure is rethrown as LicenseException with a
            // generic user message, so a null result never leaves this method.
            throw new LicenseException(e.getMessage(),
                "Internal error occurred. Please contact support.");
        }
        return encoded;
    }

    public boolean isValidKey(String encodedKey)
    {
        try {
        	BasicTextEncryptor encryptor = new BasicTextEncryptor();
        	encryptor.setPassword(password);
        	// Only decryption is tried. The decrypted text is discarded, not parsed, so a key that
        	// decrypts to something other than License XML still counts as valid.
        	encryptor.decrypt(encodedKey);
        	return true;
		} catch (Exception e) {
    		return false;
		}
       	
    }
    
    public License decodeLicense(String encodedKey)
    	throws LicenseException
	{
        String decryptedText = null;
        License license = null;
        Serializer serializer = new Persister();

        try {
            BasicTextEncryptor encryptor = new BasicTextEncryptor();
            encryptor.setPassword(password);
            decryptedText = encryptor.decrypt(encodedKey);
            // Extract XML data and convert it into License object
            license = serializer.read(License.class, decryptedText);
        } catch (Exception e) {
            // Matches the exception by its exact class name, so only that jasypt class takes the
            // logging branch. That branch returns null instead of throwing. Other failures, such
            // as XML that does not map onto License, become a LicenseException.
            if (!e.getClass().toString().equalsIgnoreCase("class org.jasypt.exceptions.EncryptionOperationNotPossibleException")) {
			    e.printStackTrace();
			    throw new LicenseException(e.getMessage(),
			        "An internal error occurred while decoding your licensing " +
			        "information.  Please contact Acme support.");                
            } else {
            	writeErrorInfo(encodedKey);
            }
        }

        return license;
	}
    
	/**
	 * Appends a separator line, a local timestamp and the raw key to decodeError.log in the
	 * working directory, creating the file if needed. Every failure is swallowed, so logging never
	 * changes what decodeLicense returns.
	 */
	private void writeErrorInfo(String encodedKey)
	{
    	FileOutputStream fos = null;
    	OutputStreamWriter osw = null;
		try {
			File workingDir = new File(System.getProperty("user.dir"));
        	File logFile = new File(workingDir, "decodeError.log");
        	
        	if (!logFile.exists()) {
        		logFile.createNewFile();
        	}
        	if (logFile.exists()) {
        		fos = new FileOutputStream(logFile, true);
        		osw = new OutputStreamWriter(fos);
        		osw.write("\n");
        		osw.write("----------------------------------------------------------------");
        		osw.write("\n");
        		osw.write("Invalid encoded key @ " + DateFormat.getDateTimeInstance().format(new Date()) + "\n\n");
        		osw.write(encodedKey);
        	}
		} catch (Exception ioe) {
		}
		finally
		{
			try {
				if (osw != null) {
					osw.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
				// It is best attempt
			}
		}
	}

}
