package io.dcloud.feature.uniapp.common;

import android.content.Intent;

/**
 * Stand-in for the uni-app SDK's UniModule, the base class of a native module. Only the members
 * that the plugins call: the host sets mUniSDKInstance after it creates the module and hands
 * activity and permission results on to it.
 */
public class UniModule {

    public UniSDKInstance mUniSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
