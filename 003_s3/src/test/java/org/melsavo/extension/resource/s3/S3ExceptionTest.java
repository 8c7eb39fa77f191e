/*
 * Checks that S3Exception takes the status, request id, bucket and key from the SDK's exception,
 * and normalizes its error code.
 */
package org.melsavo.extension.resource.s3;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.amazonaws.services.s3.model.AmazonS3Exception;

class S3ExceptionTest {

	private static AmazonS3Exception amazon(int status, String code) {
		AmazonS3Exception ase = new AmazonS3Exception("failed");
		ase.setStatusCode(status);
		ase.setErrorCode(code);
		return ase;
	}

	@Test
	void takesTheServiceDetails() {
		AmazonS3Exception ase = amazon(404, "404 Not Found");
		ase.setRequestId("req-1");
		ase.setAdditionalDetails(Map.of("BucketName", "data", "Key", "a/b.txt"));
		S3Exception se = new S3Exception("read failed", ase);
		// "404 Not Found" becomes NotFound: the leading status is dropped and the words are
		// joined.
		assertEquals("NotFound", se.getErrorCode());
		assertEquals(404, se.getStatusCode());
		assertEquals("req-1", se.getRequestId());
		assertEquals("data", se.getBucketName());
		assertEquals("a/b.txt", se.getObjectName());
	}

	@Test
	void normalizesTheErrorCode() {
		// With no code, the reason phrase for the status is used; a blank code on 500 leaves just
		// the number.
		assertEquals("Forbidden", new S3Exception("x", amazon(403, null)).getErrorCode());
		assertEquals("500", new S3Exception("x", amazon(500, " ")).getErrorCode());
		assertEquals("SlowDown", new S3Exception("x", amazon(503, "503 Slow Down")).getErrorCode());
		// getPublicErrorCode keeps a code that is already plain.
		assertEquals("NoSuchKey", new S3Exception("x", amazon(404, "NoSuchKey")).getPublicErrorCode());
	}
}
