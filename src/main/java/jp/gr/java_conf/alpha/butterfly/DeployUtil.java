/*
 * Reports whether the installed app is built as debuggable, which callers can treat as the sign of
 * a non-release build.
 */
package jp.gr.java_conf.alpha.butterfly;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * アプリのステージングを判定するユーティリティ
 */
public class DeployUtil {

	/**
	 * Debuggableならtrue<br>
	 * Debuggable=falseはリリース版と判断する<br>
	 * 
	 * @param context コンテキスト
	 */
    public static boolean isDebuggable(Context context) {

        PackageManager pkgManager = context.getPackageManager();

        ApplicationInfo appInfo;

        try {
        	// Looks up the app's own package with flags 0, because only the application flags are
        	// needed.
        	appInfo = pkgManager.getApplicationInfo(context.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the build is treated as a release build.
            return false;
        }

        // Only the debuggable bit is tested, so any other flags set alongside it do not change the
        // result.
        return (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
    }
}
