package com.vallenix.mws.plugins.artefacts;

import com.vallenix.mws.exceptions.MWSException;
import com.vallenix.mws.utils.MessageUtility;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * A range of versions, written "first > last" or as a single first version. "*" leaves an end
 * unbounded, and a null or blank range admits every version. Both ends are included, and versions
 * compare by their numeric segments, so 1.10 is above 1.9.
 */
public class MWSPluginVersionValidator {

	private static final String ANY_VERSION = "*";
	private static final String RANGE_SEPARATOR = ">";

	private final String propertyName;
	private final String firstVersion;
	private final String lastVersion;

	public MWSPluginVersionValidator(String propertyName, String range) {
		this.propertyName = propertyName;
		String[] versions = range == null ? new String[0] : range.split(RANGE_SEPARATOR, 2);
		firstVersion = versionOrAny(versions, 0);
		lastVersion = versionOrAny(versions, 1);
	}

	private static String versionOrAny(String[] versions, int index) {
		return index < versions.length && versions[index].trim().length() > 0 ? versions[index].trim() : ANY_VERSION;
	}

	public String getFirstVersion() {
		return firstVersion;
	}

	public String getLastVersion() {
		return lastVersion;
	}

	/**
	 * @param version The version to check
	 * @throws MWSException (400) if the version lies outside the range
	 */
	public void validFor(String version) throws MWSException {
		if ((ANY_VERSION.equals(firstVersion) || compare(version, firstVersion) >= 0) &&
				(ANY_VERSION.equals(lastVersion) || compare(version, lastVersion) <= 0)) {
			return;
		}
		MWSException exception = new MWSException();
		exception.setResponseCode(HttpServletResponse.SC_BAD_REQUEST);
		Map<String, Object> messageMap = new HashMap<String, Object>();
		messageMap.put("code", "plugins.version.invalid.message");
		messageMap.put("args", new Object[]{propertyName, firstVersion + " " + RANGE_SEPARATOR + " " + lastVersion, version});
		exception.setMessages(MessageUtility.getMessage(messageMap));
		throw exception;
	}

	private static int compare(String version, String other) {
		String[] segments = version.split("\\.");
		String[] otherSegments = other.split("\\.");
		for (int i = 0; i < Math.max(segments.length, otherSegments.length); i++) {
			int difference = segment(segments, i) - segment(otherSegments, i);
			if (difference != 0) {
				return difference;
			}
		}
		return 0;
	}

	/**
	 * The leading digits of a segment (1 of "1-SNAPSHOT"); a missing segment or one without digits is 0.
	 */
	private static int segment(String[] segments, int index) {
		String digits = index < segments.length ? segments[index].replaceAll("\\D.*", "") : "";
		return digits.length() == 0 ? 0 : Integer.parseInt(digits);
	}
}
