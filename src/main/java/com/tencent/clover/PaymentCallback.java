/*
 * Receives purchase-completed and pending-purchase notifications from the third-party payment
 * helper. Each one shows a long toast on the current activity that includes the cargo string
 * passed in, then calls the private coin refresh method. The two callbacks follow the same steps
 * and differ only in the message text.
 */
package com.tencent.clover;

import android.widget.Toast;

import com.obterex.sdk.payment.thirdparty.ObterexThirdpartyHelper;
import com.obterex.sdk.utils.ContextUtils;

public class PaymentCallback implements ObterexThirdpartyHelper.Delegate {
    private void refreshCoinsFromServer() {
    }

    public PaymentCallback() {
    }

    @Override
    public void onPurchaseFinished(String throughCargo) {
        Toast.makeText(ContextUtils.getCurrentActivity(), "Purchase done, refreshing the Coins now: " + throughCargo, Toast.LENGTH_LONG).show();
        refreshCoinsFromServer();
    }

    @Override
    public void onPendingPurchaseFound(String throughCargo) {
        Toast.makeText(ContextUtils.getCurrentActivity(), "Detect un finished purchase, refreshing the Coins: " + throughCargo, Toast.LENGTH_LONG).show();
        refreshCoinsFromServer();
    }
}
