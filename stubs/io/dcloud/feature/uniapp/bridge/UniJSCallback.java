// Stand-in for the uni-app host's JS callback: invoke hands the module's reply back to the page.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
