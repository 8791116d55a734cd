/*
 * Finds which packages from a fixed list of messaging apps are installed. Each one found is
 * wrapped, with its label, version and icon, in an InstalledApplicationInfo. Results follow the
 * order of the hard-coded list, not the order of installed packages. One variant caps the result
 * at nine apps. The other caps it at eight and always appends an entry for the default SMS app, so
 * both return at most nine. The singleton keeps the Activity and PackageManager from its first
 * call.
 */
package unnamed;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Telephony;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.model.InstalledApplicationInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

//this is going to get the default messaging apps installed in the device
public class MessagingAppLister {
    /**
     * Created once from the Activity passed to the first getInstance call; later calls ignore
     * their argument.
     */
    private static MessagingAppLister instance;
    private PackageManager packageManager;
    private Activity activity;
    /**
     * Search order and priority of the wanted packages. When the cap is reached, entries earlier
     * in the list are the ones kept.
     */
    private ArrayList<String> messagingPackages = new ArrayList<>(
            Arrays.asList("com.facebook.orca", //facebook messenger
                    "com.whatsapp", //whatsapp
                    "com.skype.raider", //skype
                    "com.google.android.talk", //google hangouts
                    "com.viber.voip", //viber
                    "com.bbm", //blackberry messenger
                    "com.Slack", // slack
                    "com.google.android.gm", // gmail
                    "jp.naver.line.android",// LINE
                    "com.kakao.talk")); //kakao talk

    private MessagingAppLister(Activity activity) {
        packageManager = activity.getPackageManager();
        this.activity = activity;
    }

    public static MessagingAppLister getInstance(Activity activity) {
        if (instance == null) {
            instance = new MessagingAppLister(activity);
        }
        return instance;
    }

    public ArrayList<InstalledApplicationInfo> getMessagingApps() {
        ArrayList<InstalledApplicationInfo> ret = new ArrayList<>();
        List<PackageInfo> packages = packageManager.getInstalledPackages(0);
        // The outer loop walks the wanted names, so the output keeps their order. It stops once
        // nine apps are found, so with all ten installed the last name is never checked.
        for (int i = 0; i < messagingPackages.size() && ret.size() < 9; i++) {
            for (int j = 0; j < packages.size(); j++) {
                PackageInfo pi = packages.get(j);
                if (messagingPackages.get(i).equals(pi.packageName)) {
                    InstalledApplicationInfo iai = new InstalledApplicationInfo();
                    iai.setPackageName(pi.packageName);
                    iai.setName(pi.applicationInfo.loadLabel(packageManager).toString());
                    iai.setVersionName(pi.versionName);
                    iai.setVersionCode(pi.versionCode);
                    iai.setIcon(pi.applicationInfo.loadIcon(packageManager));
                    ret.add(iai);
                    // Package names are unique on the device, so the scan for this name can stop
                    // at the first match.
                    break;
                }
            }
        }

        return ret;
    }

    public ArrayList<InstalledApplicationInfo> getMessagingAppsWithSms() {
        ArrayList<InstalledApplicationInfo> ret = new ArrayList<>();
        List<PackageInfo> packages = packageManager.getInstalledPackages(0);
        // Stops at eight so that, once the SMS entry is appended, the list holds at most nine
        // items.
        for (int i = 0; i < messagingPackages.size() && ret.size() < 8; i++) {
            for (int j = 0; j < packages.size(); j++) {
                PackageInfo pi = packages.get(j);
                if (messagingPackages.get(i).equals(pi.packageName)) {
                    InstalledApplicationInfo iai = new InstalledApplicationInfo();
                    iai.setPackageName(pi.packageName);
                    iai.setName(pi.applicationInfo.loadLabel(packageManager).toString());
                    iai.setVersionName(pi.versionName);
                    iai.setVersionCode(pi.versionCode);
                    iai.setIcon(pi.applicationInfo.loadIcon(packageManager));
                    ret.add(iai);
                    break;
                }
            }
        }
        // Appended even when no other app was found. Its version name and code are never set.
        InstalledApplicationInfo smsInfo = new InstalledApplicationInfo();
        smsInfo.setName("SMS");
        // the default SMS package can only be queried on newer platform versions
        if (VersionUtils.isKitKatOrAbove()) smsInfo.setPackageName(Telephony.Sms.getDefaultSmsPackage(activity));
        else smsInfo.setPackageName("vnd.android-dir/mms-sms");
        smsInfo.setIcon(activity.getResources().getDrawable(R.drawable.bottom_sheet_sms_icon));
        ret.add(smsInfo);

        return ret;
    }
}
