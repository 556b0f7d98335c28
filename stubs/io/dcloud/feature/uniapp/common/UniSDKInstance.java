// Stand-in for the uni-app host's page instance: the host implements it and hands each global
// event to the page's listeners.
package io.dcloud.feature.uniapp.common;

import java.util.Map;

public interface UniSDKInstance {
    void fireGlobalEventCallback(String eventName, Map<String, Object> params);
}
