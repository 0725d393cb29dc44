/*
 * Turns decoded manifest fields into an immutable manifest and holds the fixed endpoint, host and
 * size cap that AppUpdate uses when fetching. readBody supplies size-limited, deadline-checked
 * UTF-8 text for AppUpdate.decode. validateV2 then runs validate on package, version code, name
 * and APK URL, and adds the stricter release rules. canDownload compares the result with the
 * installed build.
 */
package com.calvilin.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

/** Parses and validates the fixed schema-version-2 update response. */
final class AppUpdateManifest {
    static final String RELEASE_PACKAGE = "com.calvilin.client";
    static final String HOST = "shop.example";
    static final String ORIGIN = "https://" + HOST;
    static final String ENDPOINT = ORIGIN + "/.well-known/weilan-client/update-v2.json";
    /**
     * The same cap limits the declared Content-Length and the bytes that readBody accepts.
     */
    static final int MAX_BYTES = 8 * 1024;
    /**
     * At most ten digits with no leading zero, so a value such as 9999999999 still matches and is
     * rejected later by parseInt.
     */
    private static final Pattern CODE = Pattern.compile("[1-9][0-9]{0,9}");
    private static final Pattern NAME =
            Pattern.compile("[A-Za-z0-9][A-Za-z0-9._+\\-]{0,47}");
    private static final Pattern APK_PATH =
            Pattern.compile("/(?:[A-Za-z0-9._-]+/)*[A-Za-z0-9._-]+\\.apk");
    final int versionCode;
    final String versionName;
    // Canonical same-origin APK URL.
    final String apkUrl;
    // Empty and false when built by validate(); filled in by validateV2().
    final String releaseNotes;
    final boolean mandatory;
    final String sha256;

    private AppUpdateManifest(int versionCode, String versionName, String apkUrl,
                              String releaseNotes, boolean mandatory, String sha256) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.apkUrl = apkUrl;
        this.releaseNotes = releaseNotes;
        this.mandatory = mandatory;
        this.sha256 = sha256;
    }

    /** Accepts only the exact manifest fields returned by the v2 endpoint. */
    static AppUpdateManifest validateV2(String packageName, String versionCode,
                                        String versionName, String apkUrl,
                                        String releaseNotes, Boolean mandatory,
                                        String sha256)
            throws IOException {
        // The name must be three dotted numbers, and the APK URL must be exactly the downloads
        // path built from it; for example, 1.4.2 requires ORIGIN +
        // /downloads/weilan-community-1.4.2.apk. The notes may hold at most 1000 code points, and
        // sha256 must be 64 lowercase hex digits.
        AppUpdateManifest base = validate(packageName, versionCode, versionName, apkUrl);
        if (releaseNotes == null
                || releaseNotes.codePointCount(0, releaseNotes.length()) > 1000
                || mandatory == null || sha256 == null || !sha256.matches("[a-f0-9]{64}")
                || !versionName.matches("[0-9]+\\.[0-9]+\\.[0-9]+")
                || !base.apkUrl.equals(ORIGIN + "/downloads/weilan-community-"
                + versionName + ".apk")) {
            throw new IOException("Invalid release details");
        }
        // Control characters other than newline, carriage return and tab are rejected, as are the
        // Unicode bidirectional embedding, override and isolate characters, so the notes shown in
        // the dialog cannot reorder text.
        for (int i = 0; i < releaseNotes.length(); i++) {
            char ch = releaseNotes.charAt(i);
            if (Character.isISOControl(ch) && ch != '\n' && ch != '\r' && ch != '\t'
                    || ch >= 0x202a && ch <= 0x202e || ch >= 0x2066 && ch <= 0x2069) {
                throw new IOException("Invalid release notes");
            }
        }
        // Trimming comes after the checks, so surrounding whitespace counts toward the 1000 limit.
        return new AppUpdateManifest(base.versionCode, versionName, base.apkUrl,
                releaseNotes.trim(), mandatory, sha256);
    }

    /** Validates package, version and APK URL. */
    static AppUpdateManifest validate(String packageName, String versionCode,
                               String versionName, String apkUrl) throws IOException {
        if (!isReleasePackage(packageName)
                || versionCode == null || !CODE.matcher(versionCode).matches()
                || versionName == null || !NAME.matcher(versionName).matches()) {
            throw new IOException("Invalid update manifest");
        }
        try {
            // IOException from canonicalApkUrl passes through unchanged; only a parseInt overflow
            // is wrapped here.
            return new AppUpdateManifest(Integer.parseInt(versionCode), versionName,
                    canonicalApkUrl(apkUrl), "", false, "");
        } catch (NumberFormatException e) {
            throw new IOException("Invalid update version code", e);
        }
    }

    /** Whether this is the official release package. */
    static boolean isReleasePackage(String packageName) {
        return RELEASE_PACKAGE.equals(packageName);
    }

    /** Whether this manifest is newer than the installed release package. */
    boolean canDownload(String installedPackage, long installedVersionCode) {
        // For example, code 7 against an installed 6 is true; an installed code of 0 is always
        // false.
        return isReleasePackage(installedPackage)
                && installedVersionCode > 0L && versionCode > installedVersionCode;
    }

    /** Keeps only a canonical same-origin APK path, never query/fragment. */
    private static String canonicalApkUrl(String value) throws IOException {
        if (value == null || value.length() > 512) throw new IOException("Invalid APK URL");
        try {
            URI url = new URI(value);
            String authority = url.getRawAuthority();
            String path = url.getRawPath();
            // The authority must be the host alone or the host with :443, with no user info,
            // compared without case.
            if (!"https".equalsIgnoreCase(url.getScheme())
                    || (!HOST.equalsIgnoreCase(authority)
                    && !(HOST + ":443").equalsIgnoreCase(authority))
                    || url.getRawQuery() != null || url.getRawFragment() != null
                    || path == null || !APK_PATH.matcher(path).matches()) {
                throw new IOException("Invalid APK URL");
            }
            // APK_PATH still accepts dot-only segments such as /a/../b.apk, so they are rejected
            // here. The empty first segment that split returns is harmless.
            for (String segment : path.split("/")) {
                if (segment.equals(".") || segment.equals("..")) {
                    throw new IOException("Invalid APK path");
                }
            }
            // The URL is rebuilt from ORIGIN, which drops scheme case and any explicit :443.
            return ORIGIN + path;
        } catch (URISyntaxException e) {
            throw new IOException("Invalid APK URL", e);
        }
    }

    static String readBody(InputStream input, BooleanSupplier expired)
            throws IOException {
        // Each read asks for at most one byte more than the remaining allowance, so exactly
        // MAX_BYTES is accepted while anything longer fails. With 8192 bytes held, the request
        // size is 1, and any byte read is too many.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (!expired.getAsBoolean()) {
            int read = input.read(buffer, 0, Math.min(buffer.length, MAX_BYTES - bytes.size() + 1));
            // Checked again after the blocking read, so late data is discarded.
            if (expired.getAsBoolean()) throw new SocketTimeoutException();
            if (read < 0) {
                // The decoder throws on malformed UTF-8 instead of substituting characters.
                return StandardCharsets.UTF_8.newDecoder().decode(
                        ByteBuffer.wrap(bytes.toByteArray())).toString();
            }
            if (read > MAX_BYTES - bytes.size()) throw new IOException("Update manifest is too large");
            bytes.write(buffer, 0, read);
        }
        // The loop ends only when the deadline has passed.
        throw new SocketTimeoutException();
    }

}
