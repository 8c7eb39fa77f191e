/*
 * Checks ObjectOptions from the outside. It covers how user metadata keys are normalized, how
 * options merge onto an object's existing metadata, and how a storage class reaches a put request.
 */
package org.melsavo.extension.resource.s3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;

class ObjectOptionsTest {

	@Test
	void normalizesUserMetadata() {
		ObjectOptions opts = new ObjectOptions();
		// The x-amz-meta- prefix is stripped regardless of case, leaving the bare key.
		opts.setUserMetadata(Map.of("X-Amz-Meta-owner", "a"));
		assertEquals(Map.of("owner", "a"), opts.getUserMetadata());
		// A key that is only the prefix, with space around it, leaves no name and is refused.
		assertThrows(IllegalArgumentException.class, () -> opts.setUserMetadata(Map.of(" x-amz-meta-", "v")));
	}

	@Test
	void mergesOntoTheSourceMetadata() {
		ObjectMetadata source = new ObjectMetadata();
		source.setContentType("text/plain");
		source.addUserMetadata("old", "1");
		source.setHeader("x-amz-server-side-encryption-aws-kms-key-id", "key-1");

		ObjectOptions opts = new ObjectOptions();
		opts.setUserMetadata(Map.of("owner", "a"));
		// Merging keeps the source's content type and KMS key header but puts the options' user
		// metadata in place of the source's, so old=1 is gone.
		ObjectMetadata md = opts.mergeInto(source);
		assertEquals("text/plain", md.getContentType());
		assertEquals(Map.of("owner", "a"), md.getUserMetadata());
		assertEquals("key-1", md.getRawMetadataValue("x-amz-server-side-encryption-aws-kms-key-id"));

		ObjectOptions html = ObjectOptions.withDefaultContentType(opts, "text/html");
		// The default content type wins over the source's text/plain.
		assertEquals("text/html", html.mergeInto(source).getContentType());
		// Once a content type is set, asking for a default returns the same instance.
		assertSame(html, ObjectOptions.withDefaultContentType(html, "text/css"));
	}

	@Test
	void appliesTheStorageClassToRequests() {
		ObjectOptions opts = new ObjectOptions();
		opts.setStorageClass("STANDARD_IA");
		// A storage class alone counts as no metadata, while a default content type does count.
		assertFalse(opts.hasMetaData());
		PutObjectRequest por = new PutObjectRequest("bucket", "key", new File("x"));
		// The request gets the storage class even when applyTo runs on a copy.
		opts.copy().applyTo(por);
		assertEquals("STANDARD_IA", por.getStorageClass());
		assertTrue(ObjectOptions.withDefaultContentType(opts, "text/html").hasMetaData());
	}
}
