/*
 * Stand-in for the ad SDK's consent state (ad services are not rebuilt here).
 */
package app.ads.sdk.core.consent;

public enum OptState {
    OPT_IN(0),
    OPT_OUT(1);

    private final int value;

    OptState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
