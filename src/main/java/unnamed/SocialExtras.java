/*
 * Connects the billing service on init and checks ownership of the unlock product. The offer
 * counts as available only while billing is connected and the unlock is not yet owned.
 */
package unnamed;

import services.BillingService;

/** The in-app purchase that unlocks the full version (no ads), over the store's billing service. */
public class SocialExtras {
    public static final String UNLOCK_PRODUCT = "unlock";

    public BillingService billing = new BillingService();
    public EngineCore engine = null;

    /**
     * Must run before update or onResume, which both use the engine.
     */
    public void init(EngineCore engine) {
        this.engine = engine;
        billing.connect();
    }

    public boolean isAvailable() {
        return billing.connected && !isUnlocked();
    }

    public boolean isUnlocked() {
        return billing.isPurchased(UNLOCK_PRODUCT);
    }

    /** Starts the purchase flow. */
    public void update() {
        billing.launchPurchase(engine.getActivity(), UNLOCK_PRODUCT);
    }

    /** A purchase made while away turns the ads off on the next frame. */
    public void onResume() {
        if (isUnlocked()) {
            engine.requestPause();
        }
    }

    public void release() {
        billing.endConnection();
    }
}
