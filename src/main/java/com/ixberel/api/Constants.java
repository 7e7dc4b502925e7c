/*
 * Holds the package's shared string constants: the log tag, the manifest meta-data name and keys,
 * the DESede cipher name for manifest and certificate decryption, the preferences file name and
 * the referrer key.
 */
package com.ixberel.api;

class Constants {
	public static final String kTAG = "PatiPublishSDK";
	public static final String kManifestMetadataName = "com.ixberel.api.encryptedClientData";
	public static final String kManifestKeyGameid = "gameid";
	public static final String kManifestKeyClientKey = "clientkey";
	public static final String kManifestKeyDevUrl = "devurl";
	public static final String kManifestCipherAlgorithm = "DESede";
	public static final String kCertificateCipherAlgorithm = "DESede";
	public static final String kDefaultGCMProjectNumber = "YOUR_GCM_PROJECT_NUMBER";
	public static final String kPrefFileName = "PatiPublishSDKPref";
	public static final String kReferrer = "referrer";
}
