/*
 * Works out an upper-case ISO country code for the device by trying three sources in order. The
 * first is the region of the SIM's line number, parsed with libphonenumber. The second is the
 * network country, and the third is the configured locale's country. A later source is consulted
 * only when the earlier ones gave null. The telephony sources are skipped unless READ_PHONE_STATE
 * is granted.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

public class CountryDetector {

    public static String getCountryCode(Context context) {
        String providerCountryCode = null;
        TelephonyManager telephonyManager = null;
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        }

        if (telephonyManager != null) {
            final String lineNumber = telephonyManager.getLine1Number();
            // An empty number, or one made only of zeros such as "0000", is treated as absent.
            if (!TextUtils.isEmpty(lineNumber) && !lineNumber.matches("^0*$")) {
                providerCountryCode = getRegionFromNumber(lineNumber);
            }
        }
        if (providerCountryCode == null) {
            if (telephonyManager != null) {
                providerCountryCode = telephonyManager.getNetworkCountryIso();
            }
            if (providerCountryCode == null) {
                providerCountryCode = context.getResources().getConfiguration().locale.getCountry();
            }
        }
        if (providerCountryCode != null) {
            // Normalises the case, so callers get for example "US" whichever source answered.
            providerCountryCode = providerCountryCode.toUpperCase();
        }

        return providerCountryCode;
    }

    private static String getRegionFromNumber(String lineNumber) {
        String countryCode = null;
        if (lineNumber != null) {
            final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
            try {
                // With a null default region, only numbers in international form starting with '+'
                // can be parsed. Any other number throws, which leaves the result null.
                final PhoneNumber number = phoneNumberUtil.parse(lineNumber, null);
                final String regionCode = phoneNumberUtil.getRegionCodeForNumber(number);
                if (regionCode != null)
                {
                    countryCode = regionCode;
                }
            } catch (NumberParseException ignored) {
            }
        }
        return countryCode;
    }
}
