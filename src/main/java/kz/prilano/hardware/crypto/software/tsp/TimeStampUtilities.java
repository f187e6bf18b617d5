/*
 * Builds an RFC 3161 time-stamp request for CMS content. The content is first hashed with a digest
 * chosen from the algorithm identifier. A BouncyCastle generator then wraps that hash with an
 * optional policy, a certificate request flag and a random nonce, and the encoded request bytes
 * are returned.
 */
package kz.prilano.hardware.crypto.software.tsp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import kz.prilano.hardware.asn1.cryptopro.KZObjectIndentifiers;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSProcessableFile;
import kz.prilano.hardware.jce.JCEMessageDigest;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;

public class TimeStampUtilities {
	public byte[] generateTimestampRequest(CMSProcessable content, String reqPolicy, String algorithm) throws IOException, NoSuchAlgorithmException  {
		byte[] hash = null;
		MessageDigest messageDigest = null;
		// SHA-1 is matched against BouncyCastle's identifier, and either GOST identifier selects
		// JCEMessageDigest. Any other identifier throws before any content is read.
		if (algorithm.equals(TSPAlgorithms.SHA1)) {
			messageDigest = MessageDigest.getInstance("SHA1"); 
		} else if (algorithm.equals(TSPAlgorithms.GOST3411) || algorithm.equals(KZObjectIndentifiers.GOST_34_11_95.getId())) {
			messageDigest = JCEMessageDigest.getInstance("");
		} else {
			throw new RuntimeException("Unknown timestamp digest algorithm");
		}
		
		messageDigest.reset();
		// Only file and byte-array content are accepted. Files are streamed in 32 KB chunks, so
		// large content need not be held in memory.
		if (content instanceof CMSProcessableFile) {
			File file = (File) content.getContent();
			FileInputStream fileInputStream = null;
			try {
				byte[] buf = new byte[32768];
				fileInputStream = new FileInputStream(file);
				// read returns -1 at end of file, which ends the loop.
				for (int len = 0; (len = fileInputStream.read(buf, 0, buf.length)) > 0; ) {
			        messageDigest.update(buf, 0, len);
				}
			} finally {
				if (fileInputStream != null) {
					try {
						fileInputStream.close();
					} catch (IOException e) {
						// A failure on close is printed and not rethrown, so the digest still
						// completes.
						e.printStackTrace();
					}
				}
			}
		} else if (content instanceof CMSProcessableByteArray) {
			byte[] text = ((byte[]) content.getContent());
			messageDigest.update(text, 0, text.length);
		} else {
			throw new RuntimeException("Unknown content");
		}
		hash = messageDigest.digest();
        TimeStampRequestGenerator reqGen = new TimeStampRequestGenerator();
		// A null or blank policy leaves the policy field out of the request.
		if (reqPolicy != null && reqPolicy.trim().length() > 0) {
			try {
				reqGen.setReqPolicy(reqPolicy);
			} catch (Exception e) {
				// A rejected policy fails the request rather than leaving the policy out.
				throw new IllegalArgumentException("Bad request policy: " + reqPolicy, e);
			}
		}
		// Asks the authority to include its signing certificate in the response.
		reqGen.setCertReq(true);
        // A random 64-bit nonce, which no observer can guess.
        TimeStampRequest req = reqGen.generate(algorithm, hash, new BigInteger(64, new SecureRandom()));
        return req.getEncoded();
	}
}
