/*
 * Static probes of the running environment, each catching its own failure and returning a neutral
 * value: install time, QWERTY keyboard, a PC-play system feature, x86 ABI, an unusual
 * files-directory path, and whether the folder above the app's data directory is readable.
 */
package com.pelreno.game.slot.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import java.io.File;

public class CommonUtils {
	
	public static String getTi(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// Milliseconds since the epoch as a decimal string; empty when the app's own package
			// lookup fails.
			return info.firstInstallTime + "";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

    /**
     * 判断是否有外接键盘
     */
    public static boolean hasKeyboard(Context context){
        try {
            boolean keyboard = context.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY;
			CommonTools.logDebug("Unity", "hasKeyboard: " + String.valueOf(keyboard));
            return keyboard;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 判断是否是PC模拟
     */
    public static boolean isPC(Context context){
        try {
            boolean pc = context.getPackageManager().hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE");
			CommonTools.logDebug("Unity", "isPC: " + String.valueOf(pc));
			return pc;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 判断是否是x86设备
     */
    public static boolean isX() {
		boolean isX86 = false;
		try {
			String cpuAbi;
			// Substring match below, so x86 and x86_64 both count; Lollipop and later read the
			// full ABI list, older releases only the two CPU_ABI fields.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				String[] abilist = Build.SUPPORTED_ABIS;
				if (abilist == null) return isX86;
				for (String abi : abilist) {
					if (abi != null && (abi.toLowerCase().contains("x86"))) {
						isX86 = true;
					}
				}
			} else {
				cpuAbi = Build.CPU_ABI;
				if (cpuAbi != null && (cpuAbi.toLowerCase().contains("x86"))) {
					isX86 = true;
				}
				String cpuAbi2 = Build.CPU_ABI2;
				if (cpuAbi2 != null && (cpuAbi2.toLowerCase().contains("x86"))) {
					isX86 = true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return isX86;
    }

    /*
     * 是否修改data路径
     */
	public static boolean mu(Context context){
		try {
			String filePath = context.getFilesDir().getCanonicalPath();
			String appName = context.getPackageName();
			// The canonical path is compared with the standard layouts, checking users 0 to 19,
			// e.g. /data/user/10/<package>/files.
			if (("/data/data/" + appName + "/files").equals(filePath)) {
				return false;
			} else {
				for (int i = 0; i < 20; i++) {
					if (("/data/user/" + i + "/" + appName + "/files").equals(filePath)) {
						return false;
					}
				}
				// Any other path counts only when it is deeper than standard:
				// /data/user/0/<package>/files splits on '/' into six pieces, the leading empty
				// one included, so seven or more returns true.
				if (filePath.trim().split("/").length > 6) {
					return true;
				} else {
					return false;
				}
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
		return false;
	}

	/*
     * 返回应用数据目录的上级目录是否可读
     */
	public static boolean mu2(Context mContext){
		try {
			// The parent of the files directory is the app's data folder, so this asks whether the
			// folder one level above that can be read.
			File parent = new File(mContext.getFilesDir().getParent() + File.separator + "..");
			return parent.canRead();
		}
		catch (Exception e){
			e.printStackTrace();
		}
		return false;
	}
}
