/*
 * Keeps one shared record of the HTTP proxy that the system selects for a target URL, together
 * with that proxy's login. Call initWithTargetUrl first to set the URL and seed, then
 * resetProxyInfo to detect the proxy and load its stored credentials. Credentials live in
 * PreferenceSetting under keys derived from the proxy's host and port. Non-empty passwords are
 * stored as hex of AES ciphertext, using a key and IV built from the seed. setUserNamePass and
 * clearPreference act only on a proxy that has already been detected.
 */
package com.belrazo.meetsdk.util;

import android.text.TextUtils;

import com.belrazo.mxtp.NetworkProxy;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

public class MXProxyInfoUtil {

    private NetworkProxy proxy;
    private String seed;
    private String targetUrl;
    private static MXProxyInfoUtil instance;

    public static MXProxyInfoUtil getInstance() {
        if (instance == null) {
            instance = new MXProxyInfoUtil();
        }
        return instance;
    }

    private MXProxyInfoUtil() {

    }

    /**
     * Keeps only the first proxy that is HTTP and has a socket address; if the URL is malformed or
     * nothing matches, proxy stays as resetProxyInfo left it, null.
     */
    private void detectSystemProxy() {

        //without a target URL there is nothing to detect
        if (TextUtils.isEmpty(targetUrl)) {
            return;
        }

        try {
            URI uri = new URI(targetUrl);
            ProxySelector proxySelector = ProxySelector.getDefault();
            List<Proxy> proxies = proxySelector.select(uri);

            for (int i = 0; proxies != null && i < proxies.size();i++) {
                Proxy prx = proxies.get(i);
                if (prx.type() == Proxy.Type.HTTP && prx.address() instanceof InetSocketAddress) {
                    proxy = new NetworkProxy();
                    InetSocketAddress addr = (InetSocketAddress)prx.address();
                    proxy.proxy = addr.getHostName();
                    proxy.port = addr.getPort();
                    // Authorization starts off and is switched on only by loadCredentials or
                    // saveCredentials.
                    proxy.authorization = false;
                    proxy.httpEnabled = true;
                    proxy.httpsEnabled = false;
                    proxy.socket5Enabled = false;

                    //the first HTTP proxy is used, stop the detection
                    break;
                }
            }
        }
        catch (URISyntaxException e) {

        }
    }

    private void loadCredentials() {
        if (proxy == null) {
            return;
        }

        // The keys are built the same way in saveCredentials and clearPreference; for host "host"
        // and port 8080 they are "host:8080_user:" and "host:8080_pass:".
        String proxyAddr = proxy.proxy + ":" + proxy.port;
        String proxyUser = proxyAddr + "_user:";
        String userName = PreferenceSetting.getInstance().read(proxyUser, null);
        String proxyPass = proxyAddr + "_pass:";
        String userPass = PreferenceSetting.getInstance().read(proxyPass, null);
        if (proxyUser != null && userPass != null) {
            proxy.name = userName;
            proxy.authorization = true;

            // saveCredentials writes an empty password unencrypted, because encrypt rejects empty
            // strings, so it is used as-is here.
            if (userPass.isEmpty()) {
                proxy.pass = userPass;
            }
            else {
                try {
                    AESEncodeDecode aesCrypto = new AESEncodeDecode(buildKey(), buildIv());
                    byte[] decPass = aesCrypto.decrypt(userPass);
                    String newPass = new String(decPass);
                    // trim removes the space padding that encrypt added to reach a 16-byte block.
                    proxy.pass = newPass.trim();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    proxy.name = null;
                    proxy.pass = null;
                    proxy.authorization = false;
                }
            }
        }
    }

    private void saveCredentials(String userName, String pass) {
        if (userName == null || pass == null || proxy == null)
            return;

        String proxyAddr = proxy.proxy + ":" + proxy.port;
        String proxyUser = proxyAddr + "_user:";
        String proxyPass = proxyAddr + "_pass:";

        // The user name is stored in plain text; only the password goes through AES.
        PreferenceSetting.getInstance().write(proxyUser, userName);

        // The in-memory login is set before encryption is tried, so it stays in effect even if
        // storing the password fails below.
        proxy.name = userName;
        proxy.pass = pass;
        proxy.authorization = true;

        try {
            if (pass.isEmpty()) {
                PreferenceSetting.getInstance().write(proxyPass, pass);
            }
            else {
                AESEncodeDecode aesCrypto = new AESEncodeDecode(buildKey(), buildIv());
                byte[] encPass = aesCrypto.encrypt(proxy.pass);
                String hexPass = AESEncodeDecode.bytesToHex(encPass);
                PreferenceSetting.getInstance().write(proxyPass, hexPass);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The key and IV both depend on seed, so decrypting a saved password needs the same seed that
     * was passed to initWithTargetUrl when it was saved.
     */
    private String buildKey() {
        return "@Sample" + seed + "16";
    }

    private String buildIv() {
        StringBuffer buf = new StringBuffer();
        buf.append("@a_").append(seed).append("_2013@");
        // The text is reversed, so seed "x" gives "@3102_x_a@".
        return buf.reverse().toString();
    }

    /**
     * Only stores the inputs; no detection happens until resetProxyInfo is called.
     */
    public void initWithTargetUrl(String url, String seed) {
        this.targetUrl = url;
        this.seed = seed;
    }

    public void resetProxyInfo() {

        // Clearing first means that a proxy from an earlier detection is not kept when the new
        // detection finds none. Detection must run before loading, because the credential keys
        // come from the detected host and port.
        this.proxy = null;
        detectSystemProxy();
        loadCredentials();
    }

    /**
     * Does nothing if either value is null, and saveCredentials also returns early when no proxy
     * has been detected.
     */
    public void setUserNamePass(String userName, String pass) {
        if (userName == null || pass == null) {
            return ;
        }

        saveCredentials(userName, pass);
    }

    /**
     * Removes both stored keys for the current proxy and clears its in-memory login, but keeps the
     * host and port.
     */
    public void clearPreference() {

        if (proxy == null) {
            return;
        }

        String proxyAddr = proxy.proxy + ":" + proxy.port;
        String proxyUser = proxyAddr + "_user:";
        String proxyPass = proxyAddr + "_pass:";

        PreferenceSetting.getInstance().delete(proxyUser);
        PreferenceSetting.getInstance().delete(proxyPass);

        proxy.name = null;
        proxy.pass = null;
        proxy.authorization = false;
    }

    public NetworkProxy getProxy() {
        return proxy;
    }
}
