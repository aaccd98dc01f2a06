/*
 * Shows the account-binding window and reacts to its controls. The constructor inflates the
 * layout, registers the view with BaseWindow as WindowId.BindAccount, looks up the widgets and
 * attaches click handlers, then calls reload() once so text and visibility are set before display.
 * Taps on the switch-account control and the email link open other windows through the
 * WindowManager singleton, while the large Facebook and VK buttons call into Passport.
 */
package com.obterex.account.views;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obterex.account.FPAHelper;
import com.obterex.account.Passport;
import com.obterex.account.R;

public class BindAccountWindow extends BaseWindow {
    private ImageButton switchAccountButton;
    private Button fbBindLargeBtn, gpBindLargeBtn, vkBindLargeBtn;
    private ImageButton fbBindSmallBtn, gpBindSmallBtn;
    private TextView fpidText, bindEmailClickable;

    /**
     * Looks up the child widgets of its own view, wires their click handlers and fills in the
     * text through reload().
     */
    public BindAccountWindow() {
        // The view is inflated inside the this(...) argument because the super call must come
        // first; this way the same view reaches both BaseWindow and the findViewById lookups
        // below.
        this(inflate(R.layout.fp__account_bind_account));
    }

    private BindAccountWindow(View view) {
        super(view, WindowId.BindAccount);

        // Each lookup is cast to the widget type the layout is expected to hold. An id missing
        // from the layout gives null, and the first use below then throws NullPointerException.
        switchAccountButton = (ImageButton) view.findViewById(R.id.fp__account_switch_account_button);
        fbBindLargeBtn = (Button) view.findViewById(R.id.fp__account_bind_fb_large_button);
        gpBindLargeBtn = (Button) view.findViewById(R.id.fp__account_bind_gp_large_button);
        vkBindLargeBtn = (Button) view.findViewById(R.id.fp__account_bind_vk_large_button);
        fbBindSmallBtn = (ImageButton) view.findViewById(R.id.fp__account_bind_fb_small_button);
        gpBindSmallBtn = (ImageButton) view.findViewById(R.id.fp__account_bind_gp_small_button);

        fpidText = (TextView) view.findViewById(R.id.fp__account_fpid);
        bindEmailClickable = (TextView) view.findViewById(R.id.fp__account_bind_email_clickable);

        //Avoid all-caps button text
        fbBindLargeBtn.setTransformationMethod(null);
        gpBindLargeBtn.setTransformationMethod(null);
        vkBindLargeBtn.setTransformationMethod(null);

        switchAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WindowManager.getInstance().showWindow(WindowId.SwitchAccount);
            }
        });

        fbBindLargeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Passport.bindFacebook();

            }
        });

        gpBindLargeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        vkBindLargeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Passport.bindVK();
            }
        });

        fbBindSmallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        gpBindSmallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        bindEmailClickable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WindowManager.getInstance().showWindow(WindowId.BindAccountWithEmail);
            }
        });

        // Must stay last, because reload() dereferences fpidText, switchAccountButton and the bind
        // buttons, which are only assigned above.
        reload();
    }

    /**
     * Runs from the constructor and again on each later call. Once the first run has replaced
     * "{}", later runs find no placeholder and keep the FPID written first.
     */
    @Override
    public void reload() {
        // Swaps the literal "{}" placeholder of this window's view for the FPID. The FPID is used
        // as a regex replacement, where "$" and "\" are special.
        fpidText.setText(fpidText.getText().toString().replaceAll("\\{\\}", FPAHelper.INSTANCE.retrieveFPID()));

        // Visibility is recomputed on every call, so the switch-account button follows the
        // WindowManager stack: it is hidden while the user center is in it and shown otherwise.
        if(WindowManager.getInstance().isUserCenterInStack())
            switchAccountButton.setVisibility(View.GONE);
        else
            switchAccountButton.setVisibility(View.VISIBLE);

        setButtonsVisibility();
    }

    /**
     * Only sets the Facebook and VK large buttons and the email link to VISIBLE and never hides
     * anything, so a reload shows them again even if other code hid them.
     */
    private void setButtonsVisibility() {
        fbBindLargeBtn.setVisibility(View.VISIBLE);
        vkBindLargeBtn.setVisibility(View.VISIBLE);

        bindEmailClickable.setVisibility(View.VISIBLE);
    }
}
