package com.alterel.android;

import android.util.Base64;
import android.util.Log;

import java.security.AlgorithmParameters;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds and opens the text envelopes exchanged with a processor. PLN is the plain line, MAC adds
 * an HMAC-SHA1 and ENC adds AES encryption. The static sessionID is shared by all processors and
 * holds the last one parsed.
 */
public class ProcessorSecurity {
	private static final String TAG = "IBOOK_LOG";
	public static String sessionID = null;
	
	
	public static String generateMessage(String password, String plnString, EvroToDevice processor) {
		// No message can be built until the processor has a session ID and SEQNR is no longer -1.
		// The counter goes up before use, so SEQNR 0 sends sequence 1.
		if (processor.processorSessionID == null || processor.SEQNR == -1) return null;
		
		// Increment msg seq#
		processor.SEQNR++;
		
		// MAC wraps PLN, and ENC wraps the MAC result, so encryption is always the outer layer.
		// The trailing newline ends the message.
		plnString =  "{PLN} {" + processor.processorSessionID + "} {" + processor.SEQNR + "} " + plnString;
		
		// Add MAC Envelope if MAC setting is On
		if (processor.useMac) plnString = ProcessorSecurity.addMacEnvelope(password, plnString, processor); 
		
		// Add Encryption Envelope if Encryption setting is On
		if (processor.useEncryption) plnString = ProcessorSecurity.addEncEnvelope(password, plnString, processor);
	
		return plnString + "\n";
	}


	/**
	 * Opens the ENC envelope first, then checks the MAC. It returns the PLN text, or null when
	 * decryption or the MAC check fails. Seeing either tag switches that option on for later sends
	 * from this processor.
	 */
	public static String receiveMessage(String password, String receivedMessage, EvroToDevice processor) {
		// If Encryption, strip and decrypt Envelope
		if(GlobalVariables.DEBUGGING){
			System.out.println("Message "+":"+receivedMessage);
		}
		// Each "+ 3" skips the "} {" between fields. For "{ENC} {abc} {iv} {data}", the first step
		// leaves "abc} {iv} {data}", and the session ID is "abc".
		if (receivedMessage.indexOf("{ENC}") > -1) {
			//strip encryption envelope	
			processor.useEncryption = true;
			
			//get session ID
			receivedMessage = receivedMessage.substring(receivedMessage.indexOf("}") + 3);					
			int nextEndOfTagPosn = receivedMessage.indexOf("}");
			// sessionID is at the start of the string up to the close curly brace in the remainingMessage
			sessionID = receivedMessage.substring(0, nextEndOfTagPosn);
			if(GlobalVariables.DEBUGGING){
				System.out.println("SessionID "+":"+sessionID);	
			}
			receivedMessage = receivedMessage.substring(nextEndOfTagPosn + 3);
		
			//get IV
			nextEndOfTagPosn = receivedMessage.indexOf("}");
			String ivStr	= receivedMessage.substring(0, nextEndOfTagPosn);
			if(GlobalVariables.DEBUGGING){
				System.out.println("IV "+":"+ivStr);	
			}
			
			receivedMessage = receivedMessage.substring(nextEndOfTagPosn + 3);
			
			//get the raw message
			nextEndOfTagPosn = receivedMessage.indexOf("}");
		    String rawMessage      = receivedMessage.substring(0, nextEndOfTagPosn);
		    if(GlobalVariables.DEBUGGING){
		    	System.out.println("Raw Message "+":"+rawMessage);	
		    }
		    SecretKey securekey ;
			String decryptedStr;
		    
			try {
				
				byte[] iv		= Base64.decode(ivStr.getBytes("UTF-8"), Base64.DEFAULT);
				
				IvParameterSpec IVspec = new IvParameterSpec(iv);


				//create the key
				PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), sessionID.getBytes( "UTF-8" ), 1, 128 );
				// The key is PBKDF2-HMAC-SHA1 over the password, salted with the session ID from
				// this message, using 1 iteration and 128 bits. addEncEnvelope must derive its key
				// the same way.
				SecretKeyFactory pbeKeySpecFactory = SecretKeyFactory.getInstance( "PBKDF2WithHmacSHA1" );
				securekey = pbeKeySpecFactory.generateSecret( keySpec );

				
				//and intialize the AES cipher
				byte[] key 		  = Base64.decode(rawMessage.getBytes("UTF-8"), Base64.DEFAULT);
				// The IV comes from the envelope and the Base64 body is the ciphertext. Any
				// failure leaves null, and a null message skips the MAC step below.
				Cipher cipherAES = Cipher.getInstance("AES/CBC/PKCS5Padding");
			    cipherAES.init(Cipher.DECRYPT_MODE,securekey,IVspec);
				decryptedStr = new String(cipherAES.doFinal(key));
				
			} catch (Exception ex) {
				Log.d(TAG, ex.toString());
				decryptedStr = null;
			}	
			receivedMessage = decryptedStr;			
		    
		}
		
	    
		if (receivedMessage != null && receivedMessage.indexOf("{MAC}") > -1) {
			// MAC Envelope found. Check that the generated MAC is the same as the sent MAC.
			processor.useMac = true;
			receivedMessage = checkMac(password, receivedMessage, processor);
			if (receivedMessage == null) return null;
		} 
		return receivedMessage;
	}


	/**
	 * Recomputes the HMAC over the received PLN text and compares the Base64 strings; the PLN text
	 * is returned only on an exact match. The session ID is stored first because addMacEnvelope
	 * reads the static field.
	 */
	private static String checkMac(String password, String receivedMessage,	EvroToDevice processor) {		
		/* Expect to parse message in form:
		 *	{MAC} {670763084:59336153:2117993474} {7f248JLHL9aSDGsdf+S68lLJLKMN=} {
		 *	{PLN} {340174824:49221355:1823283785} {4}  Z1.V1
		 *	}
		 */
		String sectionSeperator 	= "}";
		String replyMACStr 	  		= "";
		
		int startLocation = receivedMessage.indexOf(sectionSeperator) + 3;
		replyMACStr = receivedMessage.substring(startLocation);	
		
		int endLocation = replyMACStr.indexOf(sectionSeperator);
		sessionID = replyMACStr.substring(0, endLocation);
		
		// Strip 'MAC' Envelope							
		String receivedPLNStr = ProcessorSecurity.removeMacEnvelope(receivedMessage, processor);		
		
		// Generate expected MAC message with PLN  string same as received (but missing MAC Envelope)
		String expectedMessage = ProcessorSecurity.addMacEnvelope(password, receivedPLNStr, processor);
	
		// Strip MAC tag to get down to session ID and MAC string
		String receivedMACStr = receivedMessage.substring(receivedMessage.indexOf(sectionSeperator) + 1);		
		expectedMessage = expectedMessage.substring(expectedMessage.indexOf(sectionSeperator) + 1);		
		
		// Get expected MAC 
		String expectedMAC = expectedMessage.substring(expectedMessage.indexOf(sectionSeperator) + 1);		
		// After the tag is cut, the text is " {sid} {mac} {...}". Skipping one more "}" and then
		// two characters " {" leaves just the MAC value.
		expectedMAC = expectedMAC.substring(2, expectedMAC.indexOf(sectionSeperator)) ; 
		
		// Get received MAC
		receivedMACStr = receivedMACStr.substring(receivedMACStr.indexOf(sectionSeperator) + 1);		
		
		// Get the received MAC in Envelope
		receivedMACStr = receivedMACStr.substring(2, receivedMACStr.indexOf(sectionSeperator)) ; 
		
		// If mac generated (expectedMAC) is the same as recevied MAC then valid. If not, then reject Msg.
		return (receivedMACStr.compareTo(expectedMAC) == 0) ? receivedPLNStr : null;
					
	}


	
	
	/**
	 * The password bytes are the HMAC-SHA1 key. Base64 NO_WRAP keeps line breaks out of the
	 * envelope. This returns null when no session ID is known or hashing fails.
	 */
	private static String addMacEnvelope(String password, String mesString, EvroToDevice processor) {
		String returnStr = null;
		
		if (sessionID == null) return null;
		
		try {
			// Get private key
			SecretKeySpec key 		= new SecretKeySpec(password.getBytes("UTF-8"), "HmacSHA1");

		    // Get a Mac object implementing the HMAC-SHA1 algorithm
		    Mac mac = Mac.getInstance("HmacSHA1");

		    // Initialize the Mac object with the secret key		    	    		
			mac.init(key);			

			// Compute the message digest
			mac.update(mesString.getBytes("UTF-8"));
			byte[] hmac = Base64.encode(mac.doFinal(), Base64.NO_WRAP);
			returnStr = "{MAC} {" + sessionID + "} {" + new String(hmac) + "} {" + mesString + "}";
			
		} catch (Exception ex) {
			Log.d(TAG, ex.toString());
		}
		
		return returnStr;
	}

	/**
	 * Returns the text from "{PLN}" onward. It returns null for input under 6 characters, input
	 * not starting with "{MAC}", or input with no "{PLN}".
	 */
	private static String removeMacEnvelope(String mesString, EvroToDevice processor) {
		String returnStr = null;
		
		if (mesString == null) return returnStr; 
		if (mesString.length() < 6) return returnStr; 
		
		String firstLineOfString = mesString.substring(0,5);
		
		if (sessionID == null) {
			String afterTag = mesString.substring(mesString.indexOf("}") + 3);
			sessionID = afterTag.substring(0, afterTag.indexOf("}"));	
		}
		
		if (firstLineOfString.equals("{MAC}")) {
			// Remove MAC Envelope
			int plnStartPosn = mesString.indexOf("{PLN}");
			// Decrypted text ends at the closing brace, so only 1 character is cut. Unencrypted
			// text has one more trailing character, so 2 are cut.
			if (plnStartPosn != -1) 
				if (processor.useEncryption)
					returnStr  	= mesString.substring(plnStartPosn, mesString.length()-1);
				else 
					returnStr  	= mesString.substring(plnStartPosn, mesString.length()-2);
		}
		
		return returnStr;
	}
	
	
	/**
	 * addEncEnvelope encrypts the PLNString with a key derived from the password
	 * and the processor SessionID, and wraps it into the Encryption envelope.
	 * 
	 * @param password 
	 * @param PLNString 
	 * @param processor
	 * @return the Encryption envelope, or null if encryption failed
	 */
	private static String addEncEnvelope(String password, String PLNString, EvroToDevice processor) {
		String returnStr = null;
		try {
			//create the key
			PBEKeySpec keySpec = new PBEKeySpec( password.toCharArray(), processor.processorSessionID.getBytes( "UTF-8" ), 1, 128 );
	        // The key uses the processor's own session ID as the salt, matching the derivation in
	        // receiveMessage.
	        SecretKeyFactory pbeKeySpecFactory = SecretKeyFactory.getInstance( "PBKDF2WithHmacSHA1" );
	        SecretKey securekey = pbeKeySpecFactory.generateSecret( keySpec );
	        
	        //and intialize the AES cipher
		    Cipher cipherAES = Cipher.getInstance("AES/CBC/PKCS5Padding");
		    // With no IV supplied, the cipher picks one. It is read back below and sent in plain
		    // in the envelope, because the receiver needs it to decrypt.
		    cipherAES.init(Cipher.ENCRYPT_MODE,securekey);
		    
		    //get the iv from the Cipher
		    AlgorithmParameters params = cipherAES.getParameters();
			IvParameterSpec ivParamSpec = params.getParameterSpec(IvParameterSpec.class);
			String ivStr = new String(Base64.encode(ivParamSpec.getIV(), Base64.NO_WRAP));

            //encrpt the string
			byte[] encryptedTextBytes = cipherAES.doFinal(PLNString.getBytes("UTF-8"));
		    // The envelope is "{ENC} {sid} {iv} {ciphertext}", with both the IV and the ciphertext
		    // in Base64 without line breaks.
		    encryptedTextBytes		  = Base64.encode(encryptedTextBytes, Base64.NO_WRAP);
			returnStr = "{ENC} {" + processor.processorSessionID + "} {" + ivStr +"} {" + new String(encryptedTextBytes) + "}";
			
			return returnStr;

	
		} catch (Exception e) { // Catch exception if any
			e.printStackTrace();
			return null;
		}
	}	
	

}
