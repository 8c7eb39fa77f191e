/*
 * An IOException that carries the details of a failed S3 call: status code, request ids, bucket
 * and object name, and an error code. The constructor with a cause copies these details from an
 * AWS service exception, and getErrorCode turns the stored code into a short public code.
 */
package org.melsavo.extension.resource.s3;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.model.AmazonS3Exception;

import java.io.IOException;
import java.util.Map;

public class S3Exception extends IOException {

	private static final long serialVersionUID = 454222134889105256L;

	private String ec;
	private long proposedSize;
	private int statusCode;
	private String requestId;
	private String extendedRequestId;
	private String bucketName;
	private String objectName;

	public S3Exception(String message) {
		super(message);
	}

	public S3Exception(String message, Throwable t) {
		super(message, t);
		if (t instanceof AmazonServiceException) setServiceDetails((AmazonServiceException) t);
	}

	public void setServiceDetails(AmazonServiceException se) {
		// An error code set earlier through setErrorCode is kept, while the status code and
		// request id are always overwritten.
		if (ec == null) ec = se.getErrorCode();
		statusCode = se.getStatusCode();
		requestId = se.getRequestId();
		if (se instanceof AmazonS3Exception) {
			AmazonS3Exception ase = (AmazonS3Exception) se;
			extendedRequestId = ase.getExtendedRequestId();
			Map<String, String> details = ase.getAdditionalDetails();
			if (details != null) {
				String v = details.get("BucketName");
				// The bucket name is read from "BucketName" first, then from "Bucket"; a blank
				// value leaves the field unchanged.
				if (v == null) v = details.get("Bucket");
				if (v != null && v.trim().length() > 0) bucketName = v;
				v = details.get("Key");
				if (v != null && v.length() > 0) objectName = v;
			}
		}
	}

	public void setErrorCode(String ec) {
		this.ec = ec;
	}

	public String getErrorCode() {
		return getPublicErrorCode();
	}

	public void setProposedSize(long proposedSize) {
		this.proposedSize = proposedSize;
	}

	public long getProposedSize() {
		return proposedSize;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getRequestId() {
		return requestId;
	}

	public String getExtendedRequestId() {
		return extendedRequestId;
	}

	public String getBucketName() {
		return bucketName;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setLocation(String bucketName, String objectName) {
		this.bucketName = bucketName;
		this.objectName = objectName;
	}

	public String getPublicErrorCode() {
		String code = ec;
		if (code != null) code = code.trim();
		// Without a code, the status alone decides the result, and a zero status yields null.
		if (code == null || code.length() == 0) {
			if (statusCode == 0) return null;
			return fromStatus(statusCode, null);
		}

		// "<code> <message>"
		int i = 0;
		while (i < code.length() && Character.isDigit(code.charAt(i)))
			i++;
		// A code counts as a status only when it has exactly three digits, alone or followed by a
		// space: "404 Not Found" gives "NotFound", "409 Bucket Exists" gives "BucketExists", and
		// "4040" is returned as is.
		if (i == 3 && (i == code.length() || code.charAt(i) == ' ')) {
			return fromStatus(Integer.parseInt(code.substring(0, 3)), code.substring(i).trim());
		}

		return code;
	}

	private static String fromStatus(int status, String reason) {
		if (status == 404) return "NotFound";
		if (status == 403) return "Forbidden";
		if (status == 400) return "BadRequest";
		// An unmapped status uses its reason with the spaces removed, or else the number as text,
		// so 500 with no reason gives "500".
		if (reason != null && reason.length() > 0) return reason.replace(" ", "");
		return String.valueOf(status);
	}
}
