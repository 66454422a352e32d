/*
 * Builds HTTP Digest Authorization headers. getDigestAuthHeader finds the WWW-Authenticate value
 * that starts with "Digest" and parses its parameters. It fills a DigestAuthParam with the
 * credentials, realm, nonce, opaque, algorithm, uri, qop and a random cnonce, then passes it to
 * getNextDigestAuthHeader. That method raises nc, computes the response hash and stores the header
 * string. A caller keeps the param and calls getNextDigestAuthHeader again for each later request
 * on the same nonce.
 */
package com.zallelix.xcahost.util;

import android.util.Log;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP Digest access authentication (RFC 2617, MD5 and MD5-sess, qop auth) for the camera clients.
 */
public class DigestAuth {
    /**
     * Group 1 is the name, and the value is either group 2 (quoted) or group 3 (unquoted, up to a
     * comma or whitespace). For example, realm="cam", qop=auth gives (realm, cam) and (qop, auth).
     */
    private static final Pattern PARAM = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]*))");

    public static class DigestAuthParam {
        /**
         * nc and cnonce persist between calls, so each new header counts on from the last one.
         */
        private String username, password, realm, nonce, uri, method, qop, opaque, algorithm, cnonce;
        private int nc;
        private String header;

        public String getHeader() {
            return header;
        }
    }

    /**
     * Answers the server's WWW-Authenticate Digest challenge, found in the response headers.
     *
     * @return the answer, or null when there is no digest challenge
     */
    public static DigestAuthParam getDigestAuthHeader(URL url, String method, Map<String, String> responseHeaders,
                                                      String username, String password) {
        String challenge = null;
        for (Map.Entry<String, String> entry : responseHeaders.entrySet()) {
            // The header name is matched case-insensitively, but the "Digest" prefix is
            // case-sensitive. If several entries match, the last one wins.
            if ("WWW-Authenticate".equalsIgnoreCase(entry.getKey()) && entry.getValue().startsWith("Digest")) {
                challenge = entry.getValue().substring("Digest".length());
            }
        }
        if (challenge == null) {
            return null;
        }
        Map<String, String> values = new HashMap<>();
        Matcher m = PARAM.matcher(challenge);
        while (m.find()) {
            // Names are lowercased so "Realm" is found as "realm"; a repeated name keeps its last
            // value.
            values.put(m.group(1).toLowerCase(Locale.US), m.group(2) != null ? m.group(2) : m.group(3));
        }
        DigestAuthParam param = new DigestAuthParam();
        // Null credentials become empty strings, so the hashes never contain "null".
        param.username = username == null ? "" : username;
        param.password = password == null ? "" : password;
        param.realm = values.get("realm");
        param.nonce = values.get("nonce");
        param.opaque = values.get("opaque");
        param.algorithm = values.get("algorithm");
        param.method = method;
        param.uri = url.getFile().length() == 0 ? "/" : url.getFile();
        String qop = values.get("qop");
        if (qop != null) {
            // From a list such as "auth,auth-int", only auth is taken. A list with only auth-int
            // leaves qop null, so the older form without nc or cnonce is used.
            for (String q : qop.split(",")) {
                if (q.trim().equalsIgnoreCase("auth")) {
                    param.qop = "auth";
                }
            }
        }
        byte[] random = new byte[8];
        new SecureRandom().nextBytes(random);
        param.cnonce = Util.toHex(random);
        // Starting at 0 means the first header sends nc=00000001.
        param.nc = 0;
        return getNextDigestAuthHeader(param);
    }

    /**
     * Counts the nonce once more (nc + 1) and makes the header for the next request.
     *
     * @return the same param with its new header, or null when it can't be made
     */
    public static DigestAuthParam getNextDigestAuthHeader(DigestAuthParam param) {
        // No header can be made without realm and nonce.
        if (param == null || param.realm == null || param.nonce == null) {
            return null;
        }
        try {
            param.nc++;
            // nc is written as 8 lowercase hex digits: 1 gives "00000001" and 26 gives "0000001a".
            String nc = String.format(Locale.US, "%08x", param.nc);
            String ha1 = md5(param.username + ":" + param.realm + ":" + param.password);
            if ("MD5-sess".equalsIgnoreCase(param.algorithm)) {
                // MD5-sess hashes HA1 again with the nonce and cnonce.
                ha1 = md5(ha1 + ":" + param.nonce + ":" + param.cnonce);
            }
            String ha2 = md5(param.method + ":" + param.uri);
            // With qop the response is MD5(HA1:nonce:nc:cnonce:qop:HA2); without it,
            // MD5(HA1:nonce:HA2).
            String response = param.qop == null ? md5(ha1 + ":" + param.nonce + ":" + ha2)
                    : md5(ha1 + ":" + param.nonce + ":" + nc + ":" + param.cnonce + ":" + param.qop + ":" + ha2);
            StringBuilder sb = new StringBuilder("Digest username=\"").append(param.username)
                    .append("\", realm=\"").append(param.realm)
                    .append("\", nonce=\"").append(param.nonce)
                    .append("\", uri=\"").append(param.uri)
                    .append("\", response=\"").append(response).append('"');
            if (param.algorithm != null) {
                // algorithm, qop and nc are written unquoted, while opaque and cnonce are quoted.
                sb.append(", algorithm=").append(param.algorithm);
            }
            if (param.opaque != null) {
                sb.append(", opaque=\"").append(param.opaque).append('"');
            }
            if (param.qop != null) {
                sb.append(", qop=").append(param.qop).append(", nc=").append(nc)
                        .append(", cnonce=\"").append(param.cnonce).append('"');
            }
            param.header = sb.toString();
            return param;
        } catch (NoSuchAlgorithmException e) {
            // If the MD5 hash cannot be computed, no header is made and null is returned.
            Log.e("XCAHost", "digest auth error", e);
            return null;
        }
    }

    private static String md5(String text) throws NoSuchAlgorithmException {
        return Util.getMD5Hex(text.getBytes(StandardCharsets.UTF_8));
    }
}
