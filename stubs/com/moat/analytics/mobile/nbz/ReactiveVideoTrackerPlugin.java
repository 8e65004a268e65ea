// Stand-in for the Moat analytics SDK (com.moat.analytics.mobile.nbz), which no registry serves:
// names the partner a reactive video tracker reports for.
package com.moat.analytics.mobile.nbz;

public class ReactiveVideoTrackerPlugin {

    private final String partnerCode;

    public ReactiveVideoTrackerPlugin(String partnerCode) {
        this.partnerCode = partnerCode;
    }

    String getPartnerCode() {
        return partnerCode;
    }
}
