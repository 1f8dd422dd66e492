package com.solvolio.tvlauncher;

import androidx.multidex.MultiDexApplication;

/**
 * 自定义 Application：启用 MultiDex。
 */
public class TuboApplication extends MultiDexApplication {
}
