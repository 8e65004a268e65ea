// Stand-in for the Adobe Experience Platform mobile SDK (com.adobe.marketing.mobile), which no registry serves:
// one-value callback.
package com.adobe.marketing.mobile;

public interface AdobeCallback<T> {
    void call(T value);
}
