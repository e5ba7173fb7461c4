package com.ralvovo.dragon;

/** Features that can be switched on or off per build. */
public enum FeatureKey {
    HOME_PAGE_DEMO_TILE,
    OPU_DETAIL_PAGE_SERVICE_PLAN_DETAIL,
    INTEGRATION_3RD_PARTY_DEVICE,
    DROPBOX
}
