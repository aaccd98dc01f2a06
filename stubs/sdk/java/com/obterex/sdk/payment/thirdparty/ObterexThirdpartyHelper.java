package com.obterex.sdk.payment.thirdparty;

/**
 * Stand-in for the maker's payment SDK, which cannot be had: only the delegate that a game hands
 * it, and that it calls when a purchase ends or an unfinished one is found.
 */
public class ObterexThirdpartyHelper {
    public interface Delegate {
        void onPurchaseFinished(String throughCargo);

        void onPendingPurchaseFound(String throughCargo);
    }
}
