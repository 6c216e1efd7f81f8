/*
 * Gathers device and app details, writes them as a flat run of XML elements and encrypts that with
 * Triple DES into URL-encoded text. buildEncryptedClientInfo reads the package version, a device
 * identifier and Build fields, passes them to the constructor, then calls toXml and encrypt3DES
 * with a 24-character key cut from AppConfig.appSecret. The constructor adjusts the product name
 * and, for one manufacturer, reads the country and channel properties that toXml then includes.
 * Any failure along the way yields an empty string.
 */
package com.teltario.service.asuscloud.client;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import com.teltario.service.AccountAuthenticator.helper.SystemProperties;
import com.codec.base64.util.Base64Utils;

/**
 * No setters exist, so an instance keeps the values chosen by its constructor.
 */
public class ClientInfo {
    private String clientType;
    private String clientVersion;
    private String manufacturer;
    private String productName;
    private String machineId;
    private String uuid;
    private String mac;
    /**
     * country and channel are set only in the asus branch of the constructor; otherwise they stay
     * null and toXml writes the text null in their tags.
     */
    private String country;
    private String channel;

    public ClientInfo(String clientType, String clientVersion,
            String manufacturer, String productName, String machineId,
            String uuid, String mac) {
        this.clientType = clientType;
        this.clientVersion = clientVersion;
        this.manufacturer = manufacturer;
        this.productName = productName;
        this.machineId = machineId;
        this.uuid = uuid;
        this.mac = mac;

        // Checked before the manufacturer test: a device reporting product padfone 2 with machine
        // id CN_PadFone gets product name CN_PadFone and no country or channel, whatever its
        // manufacturer. Both strings are trimmed and compared ignoring case, so PADFONE 2 also
        // matches.
        if (this.productName.trim().equalsIgnoreCase("padfone 2")
                && this.machineId.trim().equalsIgnoreCase("CN_PadFone")) {
            this.productName = "CN_PadFone";
        } else if (this.manufacturer.trim().equalsIgnoreCase("asus")) {
            // Read through the SystemProperties helper; the values go into the XML as returned.
            this.country = SystemProperties
                    .get("ro.config.versatility");
            this.channel = SystemProperties.get(
                    "ro.config.CID");
            // Only this branch trims the stored product name; for any other manufacturer it stays
            // as passed.
            this.productName = this.productName.trim();
        }
    }

    public static String buildEncryptedClientInfo(Context context) {
        // The empty string is the failure value the caller receives.
        String ret = "";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getApplicationInfo().packageName, 0);
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = null;

            // The telephony id is read only when READ_PHONE_STATE is granted; otherwise deviceId
            // starts as null.
            if (context.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
                if (telephonyManager != null)
                    deviceId = telephonyManager.getDeviceId();
            }

            // Without a configured identifier the Wi-Fi MAC address is used as the device id
            if ((app.net.model.core.settings.NetworkSettings.identifier == null)
                    || (app.net.model.core.settings.NetworkSettings.identifier.trim().length() == 0)) {
                // This overrides any telephony id; when an identifier is configured, the telephony
                // id, possibly null, is kept.
                WifiManager wifi = (WifiManager) context
                        .getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifi.getConnectionInfo();
                deviceId = wifiInfo.getMacAddress();
                // A null or blank MAC gives the fixed marker MAC_ADDR_NA, so this path never
                // leaves the uuid and mac empty.
                if ((deviceId == null) || (deviceId.trim().length() == 0)) {
                    deviceId = "MAC_ADDR_NA";
                }
            }
            // Argument order maps to the constructor: client type "0", version name, Build.BRAND
            // as manufacturer, Build.MODEL as product name, Build.PRODUCT as machine id, and the
            // same device id for both uuid and mac.
            ClientInfo info = new ClientInfo("0", pi.versionName, Build.BRAND,
                    Build.MODEL, Build.PRODUCT, deviceId, deviceId);
            String xmlBuilder = info.toXml();
            // DESede keys are 24 bytes, hence the first 24 characters of the secret; a shorter
            // secret makes substring throw, which is caught below and gives an empty result.
            ret = encrypt3DES(xmlBuilder, AppConfig.appSecret.substring(0, 24));
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including one from encrypt3DES, resets the result to empty.
            ret = "";
        }
        return ret;
    }

    /**
     * Builds a DESede key from encryptKey's UTF-8 bytes, encrypts encryptString, Base64-encodes
     * the ciphertext and URL-encodes that text, returning the final string.
     */
    public static final String encrypt3DES(String encryptString,
            String encryptKey) {
        String temp = null;
        try {
            byte[] byteData = null;

            // DESedeKeySpec uses the first 24 bytes of the key and throws InvalidKeyException if
            // fewer are given.
            DESedeKeySpec dks = new DESedeKeySpec(
                    encryptKey.getBytes("utf-8"));

            SecretKeyFactory skf = SecretKeyFactory.getInstance("DESede");

            SecretKey key = skf.generateSecret(dks);

            Cipher cipher = Cipher.getInstance("DESede");
            // Mode 1 is Cipher.ENCRYPT_MODE.
            cipher.init(1, key);

            // getBytes without a charset uses the platform default, unlike the key, which is read
            // as UTF-8.
            byteData = cipher.doFinal(encryptString.getBytes());
            temp = Base64Utils.encode(byteData);
        } catch (UnsupportedEncodingException ex) {
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        // Base64 text can hold +, / and =, which URL encoding turns into %2B, %2F and %3D; this
        // overload of encode uses the platform default encoding.
        return URLEncoder.encode(temp);
    }

    public String getClientType() {
        return this.clientType;
    }

    public String getClientVersion() {
        return this.clientVersion;
    }

    public String getManufacturer() {
        return this.manufacturer;
    }

    public String getProductName() {
        return this.productName;
    }

    public String getMachineId() {
        return this.machineId;
    }

    public String getUuid() {
        return this.uuid;
    }

    public String getMac() {
        return this.mac;
    }

    public String getCountry() {
        return this.country;
    }

    public String getChannel() {
        return this.channel;
    }

    /**
     * Writes the elements clienttype, clientversion, country, channel, manufacturer, productname,
     * machineid, uuid and mac in that order, with no root element and no XML declaration. Values
     * are appended as they are, so a null field shows as the text null. For example client type 0
     * and version 1.2 start the result with
     * <clienttype>0</clienttype><clientversion>1.2</clientversion>.
     */
    public String toXml() {
        StringBuilder xmlBuilder = new StringBuilder();
        xmlBuilder.append((new StringBuilder("<clienttype>")).append(
                getClientType()).append("</clienttype>").append(
                new StringBuilder("<clientversion>")
                        .append(getClientVersion()).append("</clientversion>")
                        .toString()).append(
                new StringBuilder("<country>")
                        .append(getCountry())
                        .append("</country>")
                        .append(
                                new StringBuilder("<channel>")
                                        .append(getChannel())
                                        .append("</channel>").append(
                                                new StringBuilder(
                                                        "<manufacturer>")
                                                        .append(
                                                                getManufacturer())
                                                        .append(
                                                                "</manufacturer>")
                                                        .append(
                                                                new StringBuilder(
                                                                        "<productname>")
                                                                        .append(
                                                                                getProductName())
                                                                        .append(
                                                                                "</productname>")
                                                                        .append(
                                                                                new StringBuilder(
                                                                                        "<machineid>")
                                                                                        .append(
                                                                                                getMachineId())
                                                                                        .append(
                                                                                                "</machineid>")
                                                                                        .append(
                                                                                                new StringBuilder(
                                                                                                        "<uuid>")
                                                                                                        .append(
                                                                                                                getUuid())
                                                                                                        .append(
                                                                                                                "</uuid>")
                                                                                                        .append(
                                                                                                                new StringBuilder(
                                                                                                                        "<mac>")
                                                                                                                        .append(
                                                                                                                                getMac())
                                                                                                                        .append(
                                                                                                                                "</mac>")
                                                                                                                        .toString())
                                                                                                        .toString())
                                                                                        .toString())
                                                                        .toString())
                                                        .toString())
                                        .toString()).toString()).toString());
        // The nested builders produce the whole string inside the first append, so this returns
        // that single chunk.
        return xmlBuilder.toString();
    }
}
