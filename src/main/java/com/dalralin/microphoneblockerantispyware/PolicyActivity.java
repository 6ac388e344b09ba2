/*
 * Shows the privacy policy with clickable links and an Agree button that only becomes usable while
 * the accept checkbox is ticked. Pressing it records that the policy was shown and moves on to
 * MainMicBlockerActivity, closing this screen.
 */
package com.dalralin.microphoneblockerantispyware;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalralin.microphoneblockerantispyware.utils.AppPreferences;
import com.dalralin.microphoneblockerantispyware.utils.DeviceUtils;

public class PolicyActivity extends AppCompatBaseActivity {

    TextView policyTextView;

    @Override
    public void onClick(View view) {
        // The flag is saved before the next screen opens; finish() then removes this screen, so
        // Back does not return to it.
        AppPreferences.getInstance(this).setPrivacyPolicyPopupShown(true);
        startActivity(new Intent(this, MainMicBlockerActivity.class));
        finish();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);

        // Status bar colouring needs Lollipop or newer, where the translucent flag must be cleared
        // and system-bar drawing enabled for setStatusBarColor to take effect.
        if (DeviceUtils.isAtLeastLollipop()) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.color_bg));
        }

        final Button agreeButton = findViewById(R.id.btnAgree);
        agreeButton.setOnClickListener(this);

        policyTextView = findViewById(R.id.tvPolicy);
        // Without a LinkMovementMethod, links in the policy text would not respond to taps.
        policyTextView.setMovementMethod(LinkMovementMethod.getInstance());

        CheckBox policyCheckBox = findViewById(R.id.cbPrivacyPolicy);
        policyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The button follows the checkbox state each time it changes, so unticking
                // disables Agree again.
                agreeButton.setEnabled(isChecked);
            }
        });
    }
}
