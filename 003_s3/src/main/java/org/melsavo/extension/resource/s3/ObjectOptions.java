package org.melsavo.extension.resource.s3;

import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * S3 object metadata and storage attributes, set on the S3 SDK objects (ObjectMetadata, PutObjectRequest,
 * InitiateMultipartUploadRequest or CopyObjectRequest).
 */
public final class ObjectOptions {

	/**
	 * Matched case-insensitively in setUserMetadata, so "X-Amz-Meta-owner" is stored as "owner".
	 */
	private static final String META_PREFIX = "x-amz-meta-";
	private static final String KMS_KEY_HEADER = "x-amz-server-side-encryption-aws-kms-key-id";

	private Map<String, String> userMetadata; // user metadata without the x-amz-meta- prefix
	private String contentType;
	private String cacheControl;
	private String contentDisposition;
	private String contentEncoding;
	private String contentLanguage;
	private Date expires;
	private String storageClass;

	public void setUserMetadata(Map<String, String> metadata) {
		if (metadata == null) {
			this.userMetadata = null;
			return;
		}
		// we normalize the keys here, that way we get an early and clear error
		Map<String, String> map = new LinkedHashMap<>();
		for (Map.Entry<String, String> e: metadata.entrySet()) {
			// A null key becomes "" so it fails the empty-key check below. A key that is only the
			// prefix ("x-amz-meta-") ends up empty and is rejected too.
			String key = e.getKey() == null ? "" : e.getKey().trim();
			if (key.toLowerCase().startsWith(META_PREFIX)) key = key.substring(META_PREFIX.length());
			if (key.length() == 0) throw new IllegalArgumentException("a metadata key cannot be empty");
			if (e.getValue() == null)
				throw new IllegalArgumentException("the value of the metadata key [" + key + "] cannot be null");
			// Keys that collapse to the same name after trimming and stripping the prefix keep the
			// later value. For example, "owner" followed by "x-amz-meta-owner" leaves a single
			// "owner" entry.
			map.put(key, e.getValue());
		}
		// An empty input map gives an empty, non-null map. mergeInto then treats it as "user
		// metadata supplied" and drops all user metadata of the source.
		this.userMetadata = map;
	}

	public Map<String, String> getUserMetadata() {
		return this.userMetadata;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getContentType() {
		return this.contentType;
	}

	public void setCacheControl(String cacheControl) {
		this.cacheControl = cacheControl;
	}

	public void setContentDisposition(String contentDisposition) {
		this.contentDisposition = contentDisposition;
	}

	public void setContentEncoding(String contentEncoding) {
		this.contentEncoding = contentEncoding;
	}

	public void setContentLanguage(String contentLanguage) {
		this.contentLanguage = contentLanguage;
	}

	public void setExpires(Date expires) {
		this.expires = expires;
	}

	public void setStorageClass(String storageClass) {
		this.storageClass = storageClass;
	}

	public String getStorageClass() {
		return this.storageClass;
	}

	/**
	 * @return whether any metadata-side option (everything but the storage class) is set
	 */
	public boolean hasMetaData() {
		// The storage class is left out because it is set on the request objects, not on
		// ObjectMetadata.
		return userMetadata != null || contentType != null || cacheControl != null || contentDisposition != null
				|| contentEncoding != null || contentLanguage != null || expires != null;
	}

	/**
	 * @return a copy of this instance (the user metadata map is copied as well)
	 */
	public ObjectOptions copy() {
		ObjectOptions c = new ObjectOptions();
		// The map is duplicated so later changes to one instance's map don't show in the other.
		// The Date reference is shared.
		c.userMetadata = userMetadata == null ? null : new LinkedHashMap<>(userMetadata);
		c.contentType = contentType;
		c.cacheControl = cacheControl;
		c.contentDisposition = contentDisposition;
		c.contentEncoding = contentEncoding;
		c.contentLanguage = contentLanguage;
		c.expires = expires;
		c.storageClass = storageClass;
		return c;
	}

	/**
	 * @param opts    the options to enrich
	 * @param contentType the content type to set when the options do not define one
	 * @return a copy of the options with the content type set, or the unchanged options when they define one already
	 */
	public static ObjectOptions withDefaultContentType(ObjectOptions opts, String contentType) {
		// When contentType is null, or the options already define one, the same instance (possibly
		// null) is returned rather than a copy.
		if (contentType != null && (opts == null || opts.contentType == null)) {
			ObjectOptions c = opts == null ? new ObjectOptions() : opts.copy();
			c.contentType = contentType;
			return c;
		}
		return opts;
	}

	public void applyTo(ObjectMetadata md) {
		if (userMetadata != null) {
			// addUserMetadata adds to whatever user metadata md already holds.
			for (Map.Entry<String, String> e: userMetadata.entrySet())
				md.addUserMetadata(e.getKey(), e.getValue());
		}
		if (contentType != null) md.setContentType(contentType);
		if (cacheControl != null) md.setCacheControl(cacheControl);
		if (contentDisposition != null) md.setContentDisposition(contentDisposition);
		if (contentEncoding != null) md.setContentEncoding(contentEncoding);
		if (contentLanguage != null) md.setContentLanguage(contentLanguage);
		if (expires != null) md.setHttpExpiresDate(expires);
	}

	public void applyTo(PutObjectRequest por) {
		if (storageClass != null) por.setStorageClass(storageClass);
	}

	public void applyTo(InitiateMultipartUploadRequest request) {
		if (storageClass != null) request.withStorageClass(storageClass);
	}

	public void applyTo(CopyObjectRequest cor) {
		if (storageClass != null) cor.setStorageClass(storageClass);
	}

	/**
	 * @param source the metadata of the source object, may be {@code null}
	 * @return new object metadata, with the options on top of (parts of) the source metadata, the user metadata of the
	 *         options replaces the one of the source object, any not set option keeps its source value
	 */
	public ObjectMetadata mergeInto(ObjectMetadata source) {
		// Always a fresh instance; the source metadata is only read.
		ObjectMetadata md = new ObjectMetadata();

		if (source != null) {
			// content
			if (source.getContentType() != null) md.setContentType(source.getContentType());
			if (source.getCacheControl() != null) md.setCacheControl(source.getCacheControl());
			if (source.getContentDisposition() != null) md.setContentDisposition(source.getContentDisposition());
			if (source.getContentEncoding() != null) md.setContentEncoding(source.getContentEncoding());
			if (source.getContentLanguage() != null) md.setContentLanguage(source.getContentLanguage());
			if (source.getHttpExpiresDate() != null) md.setHttpExpiresDate(source.getHttpExpiresDate());

			// encryption
			if (source.getSSEAlgorithm() != null) md.setSSEAlgorithm(source.getSSEAlgorithm());
			// The KMS key id is carried over as a raw header, so the new metadata keeps the same
			// key id.
			Object kms = source.getRawMetadataValue(KMS_KEY_HEADER);
			if (kms != null) md.setHeader(KMS_KEY_HEADER, kms);

			// others
			Object redirect = source.getRawMetadataValue("x-amz-website-redirect-location");
			if (redirect != null) md.setHeader("x-amz-website-redirect-location", redirect);

			// user metadata - taken from the source only when the options supply none
			if (userMetadata == null && source.getUserMetadata() != null) {
				for (Map.Entry<String, String> e: source.getUserMetadata().entrySet())
					md.addUserMetadata(e.getKey(), e.getValue());
			}
		}

		// the explicitly set options take over
		applyTo(md);
		return md;
	}

}
