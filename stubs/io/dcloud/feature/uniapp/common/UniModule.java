// Stand-in for the uni-app host's module base class (no registry serves uni-app): the host sets
// mUniSDKInstance before it calls the module's @UniJSMethod methods.
package io.dcloud.feature.uniapp.common;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
