/*
 * Downloads the update description XML into a file and parses it into an UpdateVersionInfo holding
 * a url, a size, a description and the listed versions. execute gives a file response handler to
 * ProtocolCommon, which holds it until onFinish releases it. The listener gets the parsed info on
 * success, and null after an HTTP failure or a caught parse error. Version orders dotted
 * three-part numbers, and UpdateVersionInfo uses that order to find the newest version and whether
 * any newer one is forced.
 */
package com.melvavan.client.models.protocols;

import com.melvavan.client.MelvaVanApplication;
import com.melvavan.client.R;
import com.melvavan.client.utils.DLog;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class GetUpdateVersionInfoTask {
	/**
	 * Set by execute, so calling cancel before execute does nothing.
	 */
	private RequestHandle requestHandle;

	public void cancel() {
		if (requestHandle != null) {
			requestHandle.cancel(true);
		}
	}

	public static interface Listener {
		void onFinish(UpdateVersionInfo updateVersionInfo);
	}

	public void execute(final Listener listener) {
		String url = "https://" + MelvaVanApplication.SERVER_NAME
				+ "/oasis/update/android_version_update.xml";

		FileAsyncHttpResponseHandler responseHandler = new FileAsyncHttpResponseHandler(
				MelvaVanApplication.getAppContext()) {

			@Override
			public void onFinish() {
				ProtocolCommon.getInstance().release(this);
			}

			@Override
			public void onSuccess(File xmlFile) {
				UpdateVersionInfo retInfo = parseUpdateVersionXML(xmlFile);
				listener.onFinish(retInfo);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] binaryData, Throwable error) {
				super.onFailure(statusCode, headers, binaryData, error);

				listener.onFinish(null);
			}
		};

		requestHandle = ProtocolCommon.getInstance().httpGetWithUrl(url, null,
				responseHandler);
	}

	private UpdateVersionInfo parseUpdateVersionXML(File xmlFile) {

		UpdateVersionInfo retInfo = new UpdateVersionInfo();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			// never fetch external entities referenced by the downloaded file
			db.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});

			Document xmlDoc = db.parse(xmlFile);
			Element root = xmlDoc.getDocumentElement();
			// item(0) is null when a tag is missing, so getTextContent throws
			// NullPointerException, which the catch below turns into a null result.
			retInfo.url = root.getElementsByTagName("url").item(0).getTextContent();
			retInfo.fileSize =  Integer.valueOf(root.getElementsByTagName("file_size").item(0).getTextContent());
			
			NodeList versions = root.getElementsByTagName("version");
			for (int i = 0; i < versions.getLength(); i++) {
				Element versionElement = (Element) versions.item(i);
				String number = versionElement.getAttribute("number");
				// parseBoolean is true only for "true" in any letter case. A missing attribute
				// reads as "" and so gives false.
				boolean forced = Boolean.parseBoolean(versionElement.getAttribute("forced"));

				retInfo.versions.add(new Version(number, forced));
			}
			
			// The element name comes from a string resource, so it follows the resource set chosen
			// for the device's configuration.
			retInfo.versionDesc = root.getElementsByTagName(
					MelvaVanApplication.getAppContext().getString(R.string.update_file_version_desc_field))
					.item(0).getTextContent();
		} catch (ParserConfigurationException | SAXException | IOException
				| NullPointerException e) {
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			DLog.error(this, errors.toString());

			// Each caught failure gives the listener null, just as a failed download does.
			retInfo = null;
		}

		return retInfo;
	}
	
	public static class UpdateVersionInfo {
		public String url;
		public int fileSize;
		public List<Version> versions = new ArrayList<GetUpdateVersionInfoTask.Version>();
		public String versionDesc;
		
		/**
		 * Forced when any listed version newer than currentVersion is forced. For example, with
		 * current 1.2.0, a list of 1.2.1 (not forced) and 1.3.0 (forced) gives true. Forced
		 * versions equal to or older than current are ignored.
		 */
		public boolean isForced(Version currentVersion) {
			for (Version v : versions) {
				if (v.compareTo(currentVersion) > 0) {
					if (v.isForced) {
						return true;
					}
				} 
			}
			
			return false;
		}
		
		public Version getLastVersion() {
			// Needs at least one version, because an empty list throws IndexOutOfBoundsException.
			// On ties, the first listed version stays.
			Version lastVersion = versions.get(0);
			for (Version v : versions) {
				if (lastVersion.compareTo(v) < 0) {
					lastVersion = v;
				}
			}
			
			return lastVersion;
		}
	}

	public static class Version {
		public final int version1;
		public final int version2;
		public final int version3;
		public final boolean isForced;

		public Version(String versionString) {
			// A version built from the string alone counts as forced.
			this(versionString, true);
		}
		
		public Version(String versionString, boolean isForced) {
			// Expects at least three dot-separated integers: "2.10.3" gives 2, 10 and 3, and extra
			// parts are ignored. Fewer parts throw ArrayIndexOutOfBoundsException, and non-digits
			// throw NumberFormatException.
			String[] versions = versionString.split("\\.");
			version1 = Integer.parseInt(versions[0]);
			version2 = Integer.parseInt(versions[1]);
			version3 = Integer.parseInt(versions[2]);
			
			this.isForced = isForced;
		}
		
		/**
		 * Compares part by part as numbers, so 2.10.0 is newer than 2.9.5, unlike a string
		 * comparison. isForced plays no part, and the result is only -1, 0 or 1.
		 */
		public int compareTo(Version v) {
			int ret;
			if (version1 != v.version1) {
				ret = (version1 > v.version1) ? 1 : -1;
			} else if (version2 != v.version2) {
				ret = (version2 > v.version2) ? 1 : -1;
			} else if (version3 != v.version3) {
				ret = (version3 > v.version3) ? 1 : -1;
			} else {
				ret = 0;
			}
			
			return ret;
		}
		
		@Override
		public String toString() {
			return version1 + "." + version2 + "." + version3;
		}
	}
}
